/*
 * Shows a modal dialog inflated from download_loader over the given Activity, and dismisses the
 * latest one shown.
 */
package kh.ipay.mobile.models.history;

import android.app.Activity;
import android.app.AlertDialog;

import kh.ipay.mobile.R;

public class DownloadLoader
{
	private Activity activity;
	private AlertDialog alertDialog;
	
	public DownloadLoader (Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Before any startLoading call, alertDialog is null, so this throws NullPointerException.
	 */
	public void dismissLoading ()
	{
		alertDialog.dismiss();
	}
	
	public void startLoading ()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(activity.getLayoutInflater().inflate(R.layout.download_loader, null));
		// Each call replaces the stored dialog, so after two calls only the second one can be
		// dismissed.
		alertDialog = builder.create();
		alertDialog.show();
	}
}
