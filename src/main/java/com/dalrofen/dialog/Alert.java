/*
 * Constructing an Alert immediately shows either a three-button dialog or a long toast, picked at
 * random. Both the OK and neutral buttons' listeners call openWeb with the same URL, using the
 * context field saved by the constructor, while the close button only dismisses. openWeb tries a
 * fixed browser package first and falls back to any app that can view the link.
 */
package com.dalrofen.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import java.util.Random;

public class Alert{
    /**
     * Assigned only on the dialog branch, which is also the only branch that attaches the
     * listeners reading it, so they never see it unset.
     */
    Context context;
    public Alert(Context mContext)
    {
        // show the dialog about one time in five, otherwise only a toast
        int randomNumber = new Random().nextInt(15);
        // nextInt(15) yields 0 to 14, and only 12, 13 and 14 pass, so 3 of 15 constructions show
        // the dialog.
        if (randomNumber>=12){
            this.context = mContext;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setTitle("ModHub \uD83E\uDD17 FreeMods");

            alertDialogBuilder.setMessage("Visit website for more FREE MOD");

            alertDialogBuilder.setPositiveButton("OK", new PositiveClickListener());
            alertDialogBuilder.setNeutralButton("FREEMODS", new NeutralClickListener());
            alertDialogBuilder.setNegativeButton("Close", new CloseClickListener());


            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        else{
            // The toast text is stored Base64-encoded and is decoded with the platform default
            // charset.
            byte[] data = Base64.decode("TW9kIGJ5IHdXdy5DaGlhU2VBUEsuQ29t", Base64.DEFAULT);
            String text = new String(data);
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        }

    }
    public void openWeb(Context mContext, String url){
        String chromePackageName = "com.android.chrome";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets startActivity succeed when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(chromePackageName);
        try
        {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException ex)
        {
            //Chrome browser presumably not installed so allow user to choose instead
            intent.setPackage(null);
            mContext.startActivity(intent);
        }
    }
    class PositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            openWeb(context,"https://www.modhub.example");

        }
    }
    class NeutralClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Same action and URL as the OK button.
            openWeb(context,"https://www.modhub.example");

        }
    }

    class CloseClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
        }
    }
}
