/*
 * Lets the user enter a tag through an autocomplete field or by picking from earlier tags stored
 * in TagHistory. Tapping a history row copies it into the field. Done trims the text, rejects it
 * if empty, adds it to the history, saves it and returns it as the "tag" result extra. The clear
 * button empties and saves the history and removes the list. A "set_text" view tag on the field
 * marks text changes caused by picking an item rather than typing.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.prefs.TagHistory;
import com.talretec.oldandroid.util.KeyboardUtil;
import com.talretec.oldandroid.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class EditTagActivity extends EventActivity implements AdapterView.OnItemClickListener {

    private AutoCompleteTextView tagInput;
    private ListView historyList;
    /**
     * Loaded from TagHistory; being a Set, a repeated tag is kept once and the list follows the
     * set's iteration order.
     */
    private Set<String> historyTags;
    /**
     * Backing list of the dropdown adapter; with threshold 1 the dropdown can open after the first
     * character.
     */
    private ArrayList<String> suggestions = new ArrayList<>();
    private HashMap<String, List<String>> suggestionCache = new HashMap<>();
    private ArrayAdapter<String> suggestionAdapter;

    private void initViews() {
        tagInput = (AutoCompleteTextView) findViewById(R.id.auto_edit_tag);
        tagInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks the text change caused by choosing a dropdown entry.
                tagInput.setTag("set_text");
            }
        });
        tagInput.setThreshold(1);
        suggestionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, suggestions);
        tagInput.setAdapter(suggestionAdapter);
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // The posted runnable runs after the current change is dispatched and always
                // clears the marker, so it applies only to the change that set it.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tagInput.getTag() == "set_text" || TextUtils.isEmpty(editable.toString().trim())) {

                        }
                        tagInput.setTag(null);
                    }
                });
            }
        });

        historyList = (ListView) findViewById(R.id.list_tag_history);
        historyList.setOnItemClickListener(this);
        // The list shows a snapshot of the set; with no history no adapter is set and the list
        // stays empty.
        if (!historyTags.isEmpty()) {
            ArrayAdapter<Object> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, historyTags.toArray());
            historyList.setAdapter(adapter);
        }
        findViewById(R.id.clear_history).setOnClickListener(this);
    }

    /**
     * Clears the same set instance, writes it back and drops the list adapter.
     */
    private void clearHistory() {
        historyTags.clear();
        TagHistory.getInstance(this).setTags(historyTags);
        historyList.setAdapter(null);
    }

    private void saveTag() {
        // Closes the keyboard first, so it does not stay open over a toast or the previous screen.
        KeyboardUtil.hideKeyboard(this);
        String tag = tagInput.getText().toString().trim();
        if (TextUtils.isEmpty(tag)) {
            ToastUtils.toast("标签内容不能为空");
        } else {
            // Adding an existing tag changes nothing; the set is saved before returning the
            // result.
            historyTags.add(tag);
            TagHistory.getInstance(this).setTags(historyTags);
            Intent data = new Intent();
            data.putExtra("tag", tag);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch(view.getId()) {
            case R.id.clear_history:
                clearHistory();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tag);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        historyTags= TagHistory.getInstance(this).getTags();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // History rows use simple_list_item_1, whose root view is a TextView, so the cast holds.
        TextView tv = ((TextView) view);
        String tag = tv.getText().toString();
        // The marker is set before setText so the text watcher sees this change as a pick.
        tagInput.setTag("set_text");
        tagInput.setText(tag);
        // Puts the cursor after the copied text.
        tagInput.setSelection(tag.length());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.done) {
            saveTag();
            handled = true;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }
}
