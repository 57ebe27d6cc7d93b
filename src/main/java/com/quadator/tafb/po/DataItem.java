/*
 * Declares no fields or methods, so its instances carry no state.
 */
package com.quadator.tafb.po;

public class DataItem {

}
