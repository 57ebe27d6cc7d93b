/*
 * Empty class with no fields or methods.
 */
package com.quadator.tafb.po.shop;

public class ListViewData {
}
