/*
 * Shows an error screen with an optional message and a retry button that calls
 * EMInviteRestMethods.callReadInvites to load the invites again.
 */
package com.lannelix.invites_lib.invites.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannelix.invites_lib.EMConstant;
import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.EMView;
import com.lannelix.invites_lib.R;
import com.lannelix.invites_lib.invites.controller.EMInviteRestMethods;

public class EMErrorView extends EMView {

    /**
     * An empty default means doShow keeps the layout's own text; only a non-empty message replaces
     * it.
     */
    String mErrorMsg = "";

    public EMErrorView(EMInviteActivity aActivity, Bundle aBundle) {
        super(aActivity, aBundle);
    }

    public EMErrorView(EMInviteActivity aActivity, Bundle aBundle, String aErrorMsg){
        super(aActivity, aBundle);
        mErrorMsg = aErrorMsg;
    }

    @Override
    protected String getMenuAction() {
        // Uses TYPE_MENU_ACTION_NONE, unlike the back action of the invite screens.
        return EMConstant.TYPE_MENU_ACTION_NONE;
    }

    @Override
    public void doShow() {
        mActivity.setContentView(R.layout.embee_error_view);

        TextView errorMsg = (TextView) mActivity
                .findViewById(R.id.errorMsg);
        if (!TextUtils.isEmpty(mErrorMsg)) {
            errorMsg.setText(mErrorMsg);
        }

        Button tryAgainButton = (Button) mActivity
                .findViewById(R.id.tryAgainButton);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry loading the invites
                if (mActivity != null){
                    // mActivity is inherited from EMView; the check keeps a click from calling the
                    // retry with a null activity.
                    EMInviteRestMethods.callReadInvites(mActivity);
                }
            }
        });
    }

}
