/*
 * Shows a read-only chat transcript passed in through the "hippo_chat_response" intent extra.
 * onCreate reads the response, and attachHeaders first keeps only messages of type 1 through
 * filterChat. It then labels each remaining message with a day header ("Today", "Yesterday" or a
 * formatted date) and flags only the first message of each run of equal labels to show it. The
 * finished list feeds a HippoChatAdapter in a vertical RecyclerView.
 */
package com.ixdara.bulbul.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.adapter.HippoChatAdapter;
import com.ixdara.bulbul.models.HippoChatMessage;
import com.ixdara.bulbul.models.HippoChatResponse;
import com.ixdara.bulbul.utility.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class HippoChatActivity extends BaseActivity {
    private ImageView ivBack;
    private TextView tvTitle;
    private RecyclerView rvChat;
    private HippoChatResponse response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hippo_chat);

        initViews();

        // Without this extra the RecyclerView gets no layout manager or adapter and stays empty,
        // while the back button still works.
        if (getIntent().hasExtra("hippo_chat_response")) {
            response = (HippoChatResponse) getIntent().getSerializableExtra("hippo_chat_response");
            ArrayList<HippoChatMessage> messages = attachHeaders(response.getMessages());
            HippoChatAdapter adapter = new HippoChatAdapter(this, messages);
            rvChat.setLayoutManager(new LinearLayoutManager(this));
            rvChat.setAdapter(adapter);
        }


        ivBack.setOnClickListener(v -> {
            onBackPressed();
        });
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        rvChat = (RecyclerView) findViewById(R.id.rvChat);

        tvTitle.setText(getStrings(R.string.chat));
    }



    /**
     * Builds a new list, so the caller's list is left unchanged, and an empty input gives an empty
     * result.
     */
    private ArrayList<HippoChatMessage> filterChat(ArrayList<HippoChatMessage> messages) {
        ArrayList<HippoChatMessage> chat = new ArrayList<>();

        // keep only messages of type 1
        for (HippoChatMessage message : messages) {
            if (message.getMessageType() == 1) {
                chat.add(message);
            }
        }
        return chat;
    }


    private ArrayList<HippoChatMessage> attachHeaders(ArrayList<HippoChatMessage> messages) {
        messages = filterChat(messages);

        // Today and yesterday are computed once per call in the same yyyy-MM-dd form as a
        // message's date part, so a plain string compare decides the label.
        String today = DateUtils.getDateFromMillis(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterday = DateUtils.getDateFromMillis(calendar.getTimeInMillis(), "yyyy-MM-dd");

        for (int i = 0; i < messages.size(); ++i) {
            // Keeps the text before the first "T" of the timestamp, which is the yyyy-MM-dd part
            // that is compared below.
            String messageDate = messages.get(i).getDateTime().split("T")[0];

            //setting header
            if (messageDate.equalsIgnoreCase(today)) {
                messages.get(i).setHeader("Today");
            } else if (messageDate.equalsIgnoreCase(yesterday)) {
                messages.get(i).setHeader("Yesterday");
            } else {
                messages.get(i).setHeader(DateUtils.getDate(messageDate, "yyyy-MM-dd", "dd MMMM yyyy"));
            }

            // Each label is compared only with the previous message's label, so the labels Today,
            // Today, Yesterday give show flags true, false, true; equal days share one header only
            // when they sit next to each other.
            if (i == 0) {
                messages.get(i).setShowHeader(true);
            } else if (messages.get(i).getHeader().equalsIgnoreCase(messages.get(i - 1).getHeader())) {
                messages.get(i).setShowHeader(false);
            } else {
                messages.get(i).setShowHeader(true);
            }
        }
        return messages;
    }

}
