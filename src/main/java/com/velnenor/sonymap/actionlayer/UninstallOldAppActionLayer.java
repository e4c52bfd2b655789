/*
 * Puts up a prompt at the UNINSTALL_OLD_APP level with one button. The button asks the map
 * fragment to uninstall the app whose id was given to the constructor, then dismisses the prompt.
 */
package com.velnenor.sonymap.actionlayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.incubation.smartoffice.R;

public class UninstallOldAppActionLayer extends ActionLayer {

    private final String mOldAppIdInstalled;

    public UninstallOldAppActionLayer(String oldAppIdInstalled) {
        mOldAppIdInstalled = oldAppIdInstalled;
    }

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.UNINSTALL_OLD_APP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(
                R.layout.uninstall_old_version_action_layer,
                parent, false);

        Button btn = (Button)view.findViewById(R.id.uninstall);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id stored at construction is passed unchanged, and the layer is dismissed in
                // the same click right after the request.
                getMapViewFragment().uninstallOldApp(mOldAppIdInstalled);
                dismiss();
            }
        });
        return view;
    }
}
