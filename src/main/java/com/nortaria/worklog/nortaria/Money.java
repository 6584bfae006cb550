/*
 * Holds an amount as a BigDecimal fixed to the currency's number of fraction digits. It is built
 * from minor units or from text, and returned as minor units, plain text or a locale currency
 * string. Field initializers run before either constructor body, so scale is known when value is
 * set.
 */
package com.nortaria.worklog.nortaria;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class Money {
	 private BigDecimal value;
	 private int scale = new CurrencyInfo().getFractionDigits();
	 private Locale locale = new CurrencyInfo().getLocale();

	 // price is in the cents
	 public Money(long cents) {
	   // Shifts the decimal point left by scale. With scale 2, 12345 becomes 123.45.
	   this.value = new BigDecimal(cents)
	       .scaleByPowerOfTen(-scale)
	       .setScale(scale, RoundingMode.HALF_UP);
	 }
	 public Money(String text) {
		 BigDecimal temp = new BigDecimal(text);
	   // Rounds half up to scale: "1.005" becomes 1.01 at scale 2. Text that BigDecimal cannot
	   // parse throws NumberFormatException.
	   this.value = temp
	       .setScale(scale, RoundingMode.HALF_UP);
	   }

	 public String asText() { String temp = String.valueOf(value);
	     return temp == null ? "" : temp;
	 }

	 public String formatCurrency() {
	   NumberFormat format = NumberFormat.getCurrencyInstance(locale);

	   format.setMaximumFractionDigits(scale);
	   return format.format(value);
	   
	 }

	 public long getCents() {
		// Reverses the cents constructor: 123.45 at scale 2 gives 12345. longValue drops any
		// fraction left over.
		return this.value.scaleByPowerOfTen(scale).longValue();
	 }
}
