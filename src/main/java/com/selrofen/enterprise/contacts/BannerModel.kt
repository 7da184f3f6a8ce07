/*
 * Holds a banner's name, text colour and whether it reacts to clicks.
 */
package com.selrofen.enterprise.contacts

class BannerModel(var bannerName:String, var textColor:Int, var isClickable:Boolean) {
}
