/*
 * Declares no fields or methods, so its instances hold no data.
 */
package com.quadator.tafb.po.broad;

public class BroadTitle {

}
