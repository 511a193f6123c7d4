/*
 * Holds one row of a repayment schedule as strings. Every getter except getDate returns "0.0" when
 * its field is an empty string, so callers get a numeric-looking value for a blank amount. The
 * date is returned as stored, and the setters store values unchanged.
 */
package kh.ipay.mobile.models.bank;

public class RepaymentSchedule {

	private String charge, date, interest, outstanding, principal, tax, totalCap, totalDue, totalPayment;

	public String getCharge() {
		// The field must have been set before this getter runs, because calling isEmpty on null
		// throws NullPointerException. Only a zero-length string maps to "0.0"; a single space,
		// for example, is returned as is.
		if (charge.isEmpty()) {
			return "0.0";
		} else {
			return charge;
		}
	}

	/**
	 * Unlike the amount getters, this one has no default, so an empty or null date comes back
	 * unchanged.
	 */
	public String getDate() {
		return date;
	}

	public String getInterest() {
		if (interest.isEmpty()) {
			return "0.0";
		} else {
			return interest;
		}
	}

	public String getOutstanding() {
		if (outstanding.isEmpty()) {
			return "0.0";
		} else {
			return outstanding;
		}
	}

	public String getPrincipal() {
		if (principal.isEmpty()) {
			return "0.0";
		} else {
			return principal;
		}
	}

	public String getTax() {
		if (tax.isEmpty()) {
			return "0.0";
		} else {
			return tax;
		}
	}

	public String getTotalCap() {
		if (totalCap.isEmpty()) {
			return "0.0";
		} else {
			return totalCap;
		}
	}

	public String getTotalDue() {
		if (totalDue.isEmpty()) {
			return "0.0";
		} else {
			return totalDue;
		}
	}

	public String getTotalPayment() {
		if (totalPayment.isEmpty()) {
			return "0.0";
		} else {
			return totalPayment;
		}
	}

	public void setCharge(String charge) {
		this.charge = charge;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public void setOutstanding(String outstanding) {
		this.outstanding = outstanding;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public void setTax(String tax) {
		this.tax = tax;
	}

	public void setTotalCap(String totalCap) {
		this.totalCap = totalCap;
	}

	public void setTotalDue(String totalDue) {
		this.totalDue = totalDue;
	}

	public void setTotalPayment(String totalPayment) {
		this.totalPayment = totalPayment;
	}
}
