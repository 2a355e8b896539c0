/*
 * A phone keypad screen in which digit, star and hash keys insert characters at the cursor of the
 * phone field, and the delete key removes the character just before the cursor. The call button
 * checks the typed number and then passes it to the hosting DialerFragmentActivity's
 * showOptionsMenu. In onViewCreated, initViews must run before any listener is attached, because
 * the listeners use the view fields it fills. onResume only changes the call button's background
 * when the host's plivoLogin flag is set. The call button disables itself on each tap, and only
 * enableRvCall turns it back on.
 */
package com.ixdara.bulbul.fragment.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.activity.DialerFragmentActivity;
import com.ixdara.bulbul.fragment.BaseFragment;
import com.ixdara.bulbul.utility.Utils;

public class DialerFragment extends BaseFragment {

    public EditText etPhone;
    private ImageView ivDelete;
    private RelativeLayout rvCall;
    private RelativeLayout zero;
    private TextView one, two, three, four, five, six, seven, eight, nine, star, hash;
    /**
     * Set in onAttach and used for snackbars and for the showOptionsMenu call; the cast there
     * fails if the host is not a FragmentActivity.
     */
    private FragmentActivity activity;

    /**
     * Stores the position in the arguments bundle under the key "pos".
     */
    public static Fragment getInstance(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        Fragment fragment = new DialerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is a DialerFragmentActivity; enableCall only swaps a drawable
        // and does not change whether the button is enabled.
        if (((DialerFragmentActivity) getActivity()).plivoLogin) {
            enableCall();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dialer, container, false);
    }

    public void enableCall() {
        rvCall.setBackgroundResource(R.drawable.call_back);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // A long press on zero types "+", which the call check requires at the start of the
        // number.
        zero.setOnLongClickListener(view1 -> {
            addToPhoneNumber("+");
            return true;
        });
        // A long press on delete clears the whole number, while a short press removes one
        // character.
        ivDelete.setOnLongClickListener(view12 -> {
            etPhone.setText("");
            return true;
        });

        // Keeps the system keyboard hidden, so the on-screen keypad is the only input while the
        // cursor still shows and can be moved.
        etPhone.setShowSoftInputOnFocus(false);

        // One listener is shared by every key and picks its action from the id of the view that
        // was clicked.
        Utils.setOnClickListener(view1 -> {

            switch (view1.getId()) {
                case R.id.one:
                    addToPhoneNumber("1");
                    break;
                case R.id.two:
                    addToPhoneNumber("2");
                    break;
                case R.id.three:
                    addToPhoneNumber("3");
                    break;
                case R.id.four:
                    addToPhoneNumber("4");
                    break;
                case R.id.five:
                    addToPhoneNumber("5");
                    break;
                case R.id.six:
                    addToPhoneNumber("6");
                    break;
                case R.id.seven:
                    addToPhoneNumber("7");
                    break;
                case R.id.eight:
                    addToPhoneNumber("8");
                    break;
                case R.id.nine:
                    addToPhoneNumber("9");
                    break;
                case R.id.zero:
                    addToPhoneNumber("0");
                    break;
                case R.id.star:
                    addToPhoneNumber("*");
                    break;
                case R.id.hash:
                    addToPhoneNumber("#");
                    break;
                case R.id.ivDelete:
                    removeConstantStr();
                    break;
                case R.id.rvCall:
                    // Disabled first so a second tap can't start a second call; each rejected case
                    // below turns it back on before returning.
                    rvCall.setEnabled(false);
                    String phone = etPhone.getText().toString().trim();
                    if (phone.isEmpty()) {
                        Utils.snackBar(activity, "Please enter a number!");
                        enableRvCall();
                        return;
                    } else if (phone.length() < 8) {
                        Utils.snackBar(activity, getString(R.string.phone_field_invalid));
                        enableRvCall();
                        return;
                    } else if (!phone.startsWith("+")) {
                        Utils.snackBar(activity, getString(R.string.countrycode_field_required));
                        enableRvCall();
                        return;

                    }
                    ((DialerFragmentActivity) activity).showOptionsMenu(etPhone.getText().toString(), etPhone, "", true);
                    break;

            }
        }, rvCall, ivDelete, one, two, three, four, five, six, seven, eight, nine, zero, star, hash);

    }

    public void enableRvCall() {
        rvCall.setEnabled(true);
    }

    private void addToPhoneNumber(String s) {
        insertConstantStr(s);
    }

    /**
     * Inserts at the selection start, falling back to 0 when getSelectionStart reports -1, and
     * replaces the whole text. Example: text "+12" with the cursor at 1, inserting "5", gives
     * "+512" with the cursor moved to 2.
     */
    public void insertConstantStr(String text) {
        String originalText = etPhone.getText().toString();
        int start = 0;
        if (etPhone.getSelectionStart() >= 0) start = etPhone.getSelectionStart();
        StringBuilder builder = new StringBuilder(originalText);
        builder.insert(start, text);
        etPhone.setText(builder.toString());
        etPhone.setSelection(start + text.length());
    }

    /**
     * Deletes the character before the selection end. Example: "+512" with the cursor at 2 becomes
     * "+12" with the cursor at 1. With the cursor at 0 or empty text, nothing changes.
     */
    public void removeConstantStr() {
        String currentText = etPhone.getText().toString();
        int cursorPosition = etPhone.getSelectionEnd();
        if (cursorPosition > 0 && currentText.length() > 0) {
            String updatedText = currentText.substring(0, cursorPosition - 1) +
                    currentText.substring(cursorPosition, currentText.length());
            etPhone.setText(updatedText);
            if (cursorPosition > 0)
                etPhone.setSelection(cursorPosition - 1);
        }
    }

    private void initViews(View view) {
        one = (TextView) view.findViewById(R.id.one);
        two = (TextView) view.findViewById(R.id.two);
        three = (TextView) view.findViewById(R.id.three);
        four = (TextView) view.findViewById(R.id.four);
        five = (TextView) view.findViewById(R.id.five);
        six = (TextView) view.findViewById(R.id.six);
        seven = (TextView) view.findViewById(R.id.seven);
        eight = (TextView) view.findViewById(R.id.eight);
        nine = (TextView) view.findViewById(R.id.nine);
        zero = (RelativeLayout) view.findViewById(R.id.zero);
        star = (TextView) view.findViewById(R.id.star);
        hash = (TextView) view.findViewById(R.id.hash);
        rvCall = (RelativeLayout) view.findViewById(R.id.rvCall);
        etPhone = (EditText) view.findViewById(R.id.etPhone);
        ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        rvCall.setClickable(false);
    }
}
