/*
 * Marks in the "Users" preferences that a child activity is being started, by committing
 * "start_child_activity" as true. The requested activity is launched only after that commit
 * succeeds.
 */
package util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

public class FunaCustomizeFragment extends Fragment{

    private SharedPreferences user_prefs;
    private static final String TAG = "custom-activity";

    @Override
    public void startActivity(Intent intent){
        user_prefs = getActivity().getSharedPreferences("Users", 0);
        // commit() writes synchronously and returns false if the write fails, in which case the
        // intent is dropped without launching anything.
        if(user_prefs.edit().putBoolean("start_child_activity",true).commit()){
            super.startActivity(intent);
            Log.d(TAG,"start activity: " + System.currentTimeMillis());
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int request){

        user_prefs = getActivity().getSharedPreferences("Users", 0);
        if (user_prefs.edit().putBoolean("start_child_activity",true).commit()){
            Log.d(TAG,"start activity for result: " + System.currentTimeMillis());
            super.startActivityForResult(intent,request);
        }
    }

}
