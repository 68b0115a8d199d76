/*
 * Holds a plain container for product records kept as JSONObject values.
 */
package com.selnenex.business;

import java.util.List;

import org.json.JSONObject;

public class SelnenexBillingData
{
  /**
   * 商品ID列表及查询结果
   */
  public static class ProductDetailsList
  {
    public List<JSONObject> products;
  }
}
