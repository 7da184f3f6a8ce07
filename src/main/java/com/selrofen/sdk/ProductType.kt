package com.selrofen.sdk

/**
 * The product the SDK runs for; [id] is the product code the library and the server know it by.
 */
enum class ProductType(val id: Int) {
    PRODUCT_MESSENGER(0),
    PRODUCT_PRO(1)
}
