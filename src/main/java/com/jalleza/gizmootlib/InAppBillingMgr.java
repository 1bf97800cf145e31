/*
 * Tracks whether the user owns the hide-ads product through IabHelper. The constructor starts
 * setup asynchronously, and only a successful setup leads to an inventory query that sets
 * hideAdsPurchased; a failed setup logs the problem and disposes the helper. purchaseHideAds
 * launches the purchase flow, and either a completed purchase or an "already owned" response sets
 * the flag, turns ads off in GizmootMgr and notifies the settings delegate. havePurchasedHideAds
 * reports false until one of those callbacks has run.
 */
package com.jalleza.gizmootlib;

import android.app.Activity;

import com.jalleza.gizmootlib.util.IabHelper;
import com.jalleza.gizmootlib.util.IabResult;
import com.jalleza.gizmootlib.util.Inventory;
import com.jalleza.gizmootlib.util.Purchase;

public class InAppBillingMgr implements GizmootInAppBillingDelegate
{
	// ****************
	// Private data...
	// ****************
	static final String SKU_HIDE_ADS = "gizmoot.hide_ads";

	private Activity activity = null;
	private boolean hideAdsPurchased = false;
	private IabHelper helper = null;

	private final static String PUBLIC_KEY =	"YOUR_BASE64_ENCODED_PUBLIC_KEY";

	// ***************
	// Public methods
	// ***************
	protected InAppBillingMgr(Activity activityIn)
	{
		activity = activityIn;
		helper = new IabHelper(activity, PUBLIC_KEY);
		helper.startSetup(
			new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					if (result.isSuccess()) queryPurchases();
					else
					{
						GizmootMgr.getMgr(null).logDiag(1,
							"Problem setting up In-App Billing: '%s'",
							result.getMessage());
						// Nulls helper, so later purchase attempts reach the NullPointerException
						// handler instead of using a helper whose setup failed.
						release();
					}
				}
			});
	}
	
	public void release()
	{
		if (helper != null)
		{
			try
			{
				helper.dispose();
			}
			catch (IabHelper.IabAsyncInProgressException e)
			{
				GizmootMgr.getMgr(null).logDiag(1,
					"Problem closing down In-App Billing: '%s'",
					e.getMessage());
			}
			// Cleared even when dispose threw, so a second release does nothing.
			helper = null;
		}
	}
	
	private void queryPurchases()
	{
		IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				GizmootMgr mgr = GizmootMgr.getMgr(null);
				if (result.isFailure())
					mgr.logDiag(1, "Problem querying In-App Billing purchases", null);
				else
				{
					// Only records ownership; unlike a purchase, this path does not call
					// setShowAdsOn.
					hideAdsPurchased = inventory.hasPurchase(SKU_HIDE_ADS);
					if (hideAdsPurchased)
						mgr.logDiag(1, "User has already purchased In-App Billing product", null);
					else
						mgr.logDiag(1, "User has not purchased In-App Billing product", null);
				}
			}
		};

		try
		{
			helper.queryInventoryAsync(listener);
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			GizmootMgr.getMgr(null).logDiag(1,
				"Exception querying In-App Billing purchases: '%s'",
				e.getMessage());
		}
	}
	
	public void purchaseHideAds()
	{
		IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener()
		{
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				GizmootMgr mgr = GizmootMgr.getMgr(null);
				if (result.isFailure())
				{
					// 7: item already owned
					if (result.getResponse() == 7)
					{
						// Treated the same as a fresh purchase, so the user still ends up with ads
						// hidden.
						hideAdsPurchased = true;
						mgr.logDiag(1, "User has already purchased In-App Billing product", null);
						mgr.setShowAdsOn(false);
						// The settings screen may not be open, so its delegate is optional.
						if (mgr.settingsDelegate != null)
							mgr.settingsDelegate.displayIABP();
					}
					else
						mgr.logDiag(1,
							"Problem purchasing In-App Billing product: '%s'",
							result.getMessage());
				}
				else if (purchase.getSku().equals(SKU_HIDE_ADS))
				{
					hideAdsPurchased = true;
					mgr.logDiag(1, "User has purchased In-App Billing product", null);
					mgr.setShowAdsOn(false);
					if (mgr.settingsDelegate != null)
						mgr.settingsDelegate.displayIABP();
				}
			}
		};
		
		try
		{
			// If release has already nulled helper, this throws NullPointerException, which the
			// second handler logs.
			helper.launchPurchaseFlow(activity, SKU_HIDE_ADS, 1, listener, "Gizmoot Hide Ads");
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			GizmootMgr.getMgr(null).logDiag(1,
				"Exception purchasing In-App Billing product: '%s'",
				e.getMessage());
		}
		catch (NullPointerException e)
		{
			GizmootMgr.getMgr(null).logDiag(1, "Null pointer exception purchasing In-App Billing product", null);
		}
		catch (Exception e)
		{
			GizmootMgr.getMgr(null).logDiag(1, "Exception purchasing In-App Billing product", null);
		}
	}
	
	public boolean havePurchasedHideAds() { return hideAdsPurchased; }
}
