/*
 * Callback shape shared by the billing listeners: status code, typed results, message.
 */
package com.selnenex.business;

@FunctionalInterface
public interface SelnenexEvent<T>
{
  void apply(int status, T results, String msg);
}
