/*
 * Shows a dialog titled "Onscreen Code" whose message is the fragment's "onscreenCode" argument,
 * or the field's initial value when the fragment has no arguments bundle.
 */
package com.ixverix.examplerenderer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class OnscreenCodeDialogFragment extends DialogFragment {

    private String onscreenCode = "XXXX";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        onscreenCode = "XXXX";
        if (getArguments() != null) {
            // A bundle that lacks this key makes getString return null, which replaces the
            // fallback value.
            onscreenCode = getArguments().getString("onscreenCode");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(onscreenCode)
                .setTitle("Onscreen Code");
        return builder.create();
    }
}
