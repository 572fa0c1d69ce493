package com.melraro.android.hbqt.handeye;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melraro.android.hbqt.handeye.fragment.LocalFileFragment;

/**
 * The snapshots and recordings kept on the phone for one camera: two pages of LocalFileFragment.
 * Started with the camera's name as KEY_TITLE and its puid as KEY_PUID.
 */
public class LocalFileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        setTitle(getIntent().getStringExtra("KEY_TITLE"));
        final String puid = getIntent().getStringExtra("KEY_PUID");

        ViewPager pager = findViewById(R.id.local_file_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("extra-puid", puid);
                args.putBoolean(LocalFileFragment.KEY_IS_RECORD, position == 1);
                LocalFileFragment fragment = new LocalFileFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 1 ? R.string.local_records : R.string.local_snapshots);
            }
        });
    }
}
