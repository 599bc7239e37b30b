/*
 * Category that GoogleIAB.getProductType assigns to a product id from its configured lists.
 */
package com.pelletor.coreplugin;

enum ProductType
{
	managed,
	subscription,
	none
}
