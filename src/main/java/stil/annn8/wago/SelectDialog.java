/*
 * A menu dialog with three entries: a store search, the download list, and sharing a
 * recommendation message. Each entry dismisses the dialog after acting. The layout is inflated in
 * onCreate, so the entry views exist only once the dialog is first shown.
 */
package stil.annn8.wago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;

public class SelectDialog extends AlertDialog {
    View dialogView;
    Activity mContext;
    Dialog mDialog;
    View moreAppsLinear;
    View myRingtonesLinear;
    View recommendLinear;
    View exitLinear;
    /**
     * The context must be an Activity, since it is cast and used to start activities; any other
     * context throws ClassCastException.
     */
    public SelectDialog(final Context context,int theme){
        super(context);
        mContext=(Activity) context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogView=getLayoutInflater().inflate(R.layout.dialog, null);
        //初始化dailog里的控件
        setContentView(dialogView);
        // Must run after setContentView, because it looks up the entries in dialogView.
        initMenu();
    }

    public void initMenu(){
        moreAppsLinear=dialogView.findViewById(R.id.linear1);
        myRingtonesLinear=dialogView.findViewById(R.id.linear2);
        recommendLinear=dialogView.findViewById(R.id.linear3);
        moreAppsLinear.setOnClickListener(new View.OnClickListener() {
            Intent intent;
            @Override
            public void onClick(View v) {
             // If no app handles the market URI, startActivity throws; the exception is printed
             // and the dialog is still dismissed.
             try {
                    	intent = new Intent(Intent.ACTION_VIEW, Uri
        						.parse("market://search?q=pub:\"Acme Audio Works\""));
                    	mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
            	SelectDialog.this.dismiss();
            }
        });
        myRingtonesLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Explicit intent, so it always opens MyDownloadActivity inside this app.
            	Intent intent = new Intent().setClass(mContext,
    					MyDownloadActivity.class);

    			mContext.startActivity(intent);
            	SelectDialog.this.dismiss();
            }
        });
        recommendLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
            		// The message is built from the app name and this package name and handed to
            		// Browser.sendString; any failure is ignored and the dialog still closes.
            		String msg = "The app of "+mContext.getString(R.string.app_name)+" provides many ringtones for you to enjoy online listening and download for free."+
            		"Therefore I highly recommend it to you, sincerely hope you will love it. http://market.android.com/details?id="+mContext.getApplication().getPackageName()+" ";
					Browser.sendString(mContext, msg);
				} catch (Exception e) {
				}
            	
            	SelectDialog.this.dismiss();
            }
        });
    }
}
