/*
 * Sends one payment request through IapPlugin and returns the outcome to the calling activity.
 * onCreate picks "development" or "release" mode from the "isForTest" extra and checks that the
 * backtick-separated "sendData" has exactly seven fields. It builds request parameters from fields
 * 0, 3, 4, 5 and 6, then sends them. The callback parses the JSON reply: code "0000" returns
 * RESULT_OK with the product id and transaction id, and any other code, or onError, returns
 * RESULT_ERROR. onPause exits the plugin and onResume creates it again.
 */
package com.obvono.lib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.obvono.lib.controls.GzBaseActivity;
import com.obvono.lib.exceptions.GzMisMatchParameterException;
import com.obvono.lib.utils.GzData;
import com.obvono.lib.utils.GzUtil;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppActivitySKT  extends GzBaseActivity {

	/**
	 * Product id taken from field 3 and returned to the caller as "productID".
	 */
	private String mPID = "";

    private boolean mIsForTest;
    private IapPlugin mPlugin;
    private String mRequestId = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout main_layout=new LinearLayout(this);
		setContentView(main_layout);
		String sendData = getIntent().getStringExtra("sendData");
        getIntent().getStringExtra("type");
        // Defaults to true, so a missing extra selects development mode.
        mIsForTest = getIntent().getBooleanExtra("isForTest",true);

        if(mIsForTest) {
            mPlugin = IapPlugin.getPlugin(this, "development");
        }else{
            mPlugin = IapPlugin.getPlugin(this, "release");
        }

		// Example: "app1`x`y`P1`Name`T1`B1" gives seven fields. An empty last field is dropped by
		// split, which leaves six fields and fails the check.
		String [] settingData = sendData.split("`");
		try {
			checkParams(settingData);
		} catch (GzMisMatchParameterException e1) {
			GzUtil.showFinishDlg(this, "오류", e1.getMessage(), true);
			return;
		}

        ParamsBuilder pb = new ParamsBuilder();
        // Every field is trimmed, and appid is also upper-cased, for example " app1 " becomes
        // "APP1".
        pb.put("appid",	settingData[0].trim().toUpperCase());
        pb.put("product_id", settingData[3].trim());
        pb.put("product_name", settingData[4].trim());
        pb.put("tid", settingData[5].trim());
        pb.put("bpinfo", settingData[6].trim());

		mPID = settingData[3].trim();



        // The request id is read from the value returned by sendPaymentRequest under the key
        // "req.id".
        mRequestId = mPlugin.sendPaymentRequest(pb.build(), new IapPlugin.RequestCallback() {

            @Override
            public void onResponse(IapResponse response) {

                try {
                    // Expects {"result":{"code":..., ...}}. A malformed reply or a missing key
                    // only prints the trace, leaving the activity open with no result.
                    String strData =response.getContentToString();
                    JSONObject jsonObj=new JSONObject(strData);
                    JSONObject resultObj = jsonObj.getJSONObject("result");
                    String strCode = resultObj.getString("code");
                    // On success, both "receipt" and "txid" must be present; a missing one throws
                    // JSONException before any result is set.
                    if(strCode.equals("0000"))
                    {
                        resultObj.getString("receipt");
                        String strTid = resultObj.getString("txid");

                        GzUtil.ShowLogD("SKT Activity", "onItemPurchaseComplete");
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("resultData", "success");
                        resultIntent.putExtra("productID", mPID);
                        resultIntent.putExtra("tid", strTid);
                        InAppActivitySKT.this.setResult(GzData.RESULT_OK, resultIntent);
                        InAppActivitySKT.this.finish();
                    }
                    else
                    {
                        // Failure replies pass the code as "resultData" and the message as
                        // "resultData_sub".
                        String strmsg = resultObj.getString("message");

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("resultData", strCode);
                        resultIntent.putExtra("resultData_sub", strmsg);
                        InAppActivitySKT.this.setResult(GzData.RESULT_ERROR, resultIntent);
                        InAppActivitySKT.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String reqId, String error_code, String error_msg) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("resultData", error_code);
                resultIntent.putExtra("resultData_sub", error_msg);
                InAppActivitySKT.this.setResult(GzData.RESULT_ERROR, resultIntent);
                InAppActivitySKT.this.finish();

            }
        }).getString("req.id");

        if(!(mRequestId==null))
            mRequestId.length();
	}
	

	private void checkParams(String[] param) throws GzMisMatchParameterException
	{
		// The condition rejects any count other than exactly seven fields.
		if(param.length < 7 || param.length > 7)
		{
			throw new GzMisMatchParameterException("결제 메소드의 매개변수 값이 잘못 되었습니다.");
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
        mPlugin.exit();
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Recreated with the same mode as in onCreate, because onPause exited the previous plugin.
        if(mIsForTest) {
            mPlugin = IapPlugin.getPlugin(this, "development");
        }else{
            mPlugin = IapPlugin.getPlugin(this, "release");
        }	}

}
