/*
 * Runs a one-product in-app purchase through IabHelper and returns the outcome to the calling
 * activity. onCreate takes the product id from the "sendData" extra and starts helper setup. When
 * setup succeeds, the inventory is queried, and an owned copy of the product is consumed before
 * the purchase flow starts. onActivityResult hands the purchase result to the helper, whose
 * purchase listener either records an error for onActivityResult to report, or consumes the
 * purchase asynchronously. The consume listener then sets the result on the intent stored in
 * mIntent and finishes.
 */
package com.obvono.lib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.obvono.lib.controls.GzBaseActivity;
import com.obvono.lib.exceptions.GzMisMatchParameterException;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzUtil;

public class InAppActivityMK extends GzBaseActivity{
    // The helper object
    IabHelper mHelper;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Product id from the single field of "sendData". It stays empty until onCreate parses it, and
     * the inventory listener reads it.
     */
    private String mPID = "";
    private Intent mIntent =null;
    boolean isRestore = false;
    
    /**
     * Set by mPurchaseFinishedListener on a failed purchase. onActivityResult reads it to return
     * RESULT_CANCEL with mPurchaseErrorMsg.
     */
    boolean mIsPurchaseError = false;
	private String mPurchaseErrorMsg = null;

    /**
     * Runs only after setup succeeded. A failed query launches nothing and leaves the activity
     * open with no result set.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
        	if(!result.isFailure()) {
	            if (inventory.hasPurchase(mPID)) {
	            	try {
						// If this direct consume throws IabException, the trace is printed and the
						// purchase flow below is never launched.
						mHelper.consume(inventory.getPurchase(mPID));
						mHelper.launchPurchaseFlow(InAppActivityMK.this, mPID, RC_REQUEST,
								mPurchaseFinishedListener);
					} catch (IabException e) {
						e.printStackTrace();
					}
	            }
	            else{
	            	mHelper.launchPurchaseFlow(InAppActivityMK.this, mPID, RC_REQUEST,
							mPurchaseFinishedListener);
	            }
        	}
        }
    };

    /**
     * On failure this listener only records the error and does not finish. On success the purchase
     * is consumed asynchronously, and mConsumeFinishedListener finishes the activity.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            if (result.isFailure()) {
            	mIsPurchaseError = true;
            	mPurchaseErrorMsg = result.mMessage;
            } else {
            	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    /**
     * Finishes in both branches, with RESULT_OK or with RESULT_ERROR plus an "ErrorMsg" extra.
     * When mIntent is still null, no result is set before finishing.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                GzUtil.ShowLogD("InAppActivityMK", "success");
                if(mIntent!=null)
                	setResult(GzData.RESULT_OK, mIntent);
                finish();
            } else {
            	GzUtil.ShowLogD("InAppActivityMK", "error");
            	if(mIntent!=null) {
            		mIntent.putExtra("ErrorMsg", result.mMessage);
                	setResult(GzData.RESULT_ERROR, mIntent);
            	}
            	finish();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String base64EncodedPublicKey = GzUtil.getGooglePlayPublicKey();
        
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // The caller must supply a "type" extra: getStringExtra returns null when it is absent,
        // and calling equals on null throws NullPointerException.
        if(getIntent().getStringExtra("type").equals("PurchasedList"))
        {
            // Nothing is done for a purchased list request
        }
        else {
            LinearLayout main_layout=new LinearLayout(this);
            setContentView(main_layout);
            String sendData = getIntent().getStringExtra("sendData");
            // split drops trailing empty strings. For example, "prod_01" and "prod_01`" both give
            // one field and pass checkParams, while "a`b" gives two fields and fails.
            String [] settingData = sendData.split("`");
            try {
                checkParams(settingData);
                
                mPID = settingData[0];
   
                // Setup is asynchronous. The inventory query starts from inside its callback, and
                // a failed setup leaves the activity open with only the empty layout.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {

                        if (result.isSuccess()) {
                            // Check owned items before starting the purchase flow
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    }
                });

            } catch (GzMisMatchParameterException e1) {
                GzUtil.showFinishDlg(this, "오류", e1.getMessage(), true);
            }catch(Exception e)
            {
                e.printStackTrace();
                finish();
            }

        }
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	GzUtil.ShowLogD("InAppActivityMK", "onStart");
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	GzUtil.ShowLogD("InAppActivityMK", "onStop");
    }
    
    @Override 
    protected void onDestroy() 
    { 
        // Releases the helper. It is set to null afterwards so a second dispose cannot happen.
        if (mHelper != null) mHelper.dispose(); 
        mHelper = null; 
        
        GzUtil.ShowLogD("InAppActivityMK", "onDestory");
        
        super.onDestroy();
     
    } 
    
	
    /**
     * The condition rejects any count other than exactly one field.
     */
    private void checkParams(String[] param) throws GzMisMatchParameterException
    {
        if(param.length < 1 || param.length > 1)
        {
        	throw new GzMisMatchParameterException("결제 메소드의 매개변수 값이 잘못 되었습니다.");
        }
          
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            if (requestCode == RC_REQUEST) {
                GzUtil.ShowLogD("InAppActivityMK", "ActivityResult");
                // Stored so mConsumeFinishedListener can attach its result to the intent returned
                // by the purchase screen.
                mIntent = data;


				// This flag only reflects the purchase listener if it was set before this check
				// runs.
				if(mIsPurchaseError)
				{
					setResult(GzData.RESULT_CANCEL, mIntent);
					mIntent.putExtra("ErrorMsg", mPurchaseErrorMsg);
					finish();
				}
            }
        }
    }
}
