/*
 * Reads a search term from the text field and, when it is not blank after trimming, opens
 * SearchResultActivity with the term in the "msg" extra; the two public methods that take a View
 * act as click handlers.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quadator.tafb.activity.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

//商店搜索界面
public class SearchActivity extends Activity {

    @ViewInject(R.id.et)
    EditText et_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_shop_search);
        ViewUtils.inject(this);

    }
    /**
     * Input made only of spaces trims to "" and gets the toast instead of a search.
     */
    public void search(View view){
        String msg = et_name.getText().toString().trim();
        if(msg.equals("")){
            Toast.makeText(this, "搜索内容不能为空！", Toast.LENGTH_LONG).show();
        }else {
            Intent intent = new Intent(this,SearchResultActivity.class);
            intent.putExtra("msg", msg);
            startActivity(intent);
        }

    }
    public void dismissActivity(View v){
        finish();
    }
}
