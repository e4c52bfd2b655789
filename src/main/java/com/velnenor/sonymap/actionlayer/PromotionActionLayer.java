/*
 * Shows a sign-in prompt at the PROMOTION level. Its button does not call the map fragment
 * directly; it posts a STARTUP_FLOW message through the shared PubSubMessenger, leaving the next
 * step to whatever handles that message.
 */
package com.velnenor.sonymap.actionlayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;

import io.incubation.smartoffice.R;

/**
 * The layer presented "on top" of the map for non signed in users.
 */
public class PromotionActionLayer extends ActionLayer {

    @Override
    public ActionLayerManager.Level getLevel() {
        return ActionLayerManager.Level.PROMOTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.promotion_action_layer, container, false);

        Button signIn = (Button)view.findViewById(R.id.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layer does not dismiss itself here; the receiver of STARTUP_FLOW decides
                // what follows.
                PubSubMessenger.getInstance().offerMessage(new PubSubMessage(
                        PubSubMessage.MessageType.STARTUP_FLOW));
            }
        });

        return view;
    }
}
