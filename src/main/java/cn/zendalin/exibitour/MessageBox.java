/*
 * Shows a cancelable alert whose title is the given message, with confirm and cancel buttons. It
 * returns a Deferred that is resolved with null on confirm or rejected with a PromiseException on
 * cancel.
 */
package cn.zendalin.exibitour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.zendalin.exibitour.promise.Deferred;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseException;

public class MessageBox {
    public static Promise<Void> confirm(Context context, String message) {
        final Deferred<Void> result = new Deferred<Void>();

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(message);
        dlgAlert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                result.resolve(null);
            }
        });
        dlgAlert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.reject(new PromiseException("User Cancelled"));
            }
        });
        // Dismissing the dialog with back or an outside touch calls neither button listener, so
        // the returned promise is left unsettled.
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();

        return result;
    }
}
