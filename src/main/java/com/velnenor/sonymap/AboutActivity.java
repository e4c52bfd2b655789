package com.velnenor.sonymap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.velnenor.sonymap.fragments.AboutFragment;
import com.velnenor.sonymap.fragments.AboutLicensesFragment;
import com.velnenor.sonymap.fragments.LicenseTextFragment;

/**
 * The About screen: {@link AboutFragment}, from which the licence list and each licence's text
 * open on top (back returns), and the terms of use and privacy pages open in
 * {@link SimpleWebActivity}.
 */
public class AboutActivity extends AppCompatActivity
        implements AboutLicensesFragment.OnLicenseClickListener {

    /**
     * The same page links as the sign-in screen's legal notice; SimpleWebActivity shows the asset
     * named by the path plus ".html".
     */
    private static final String PAGE_TERMS_OF_USE = "smartoffice://page/terms_of_use";
    private static final String PAGE_PRIVACY = "smartoffice://page/privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, AboutFragment.newInstance())
                    .commit();
        }
    }

    public void onTermsOfUse(View view) {
        showPage(PAGE_TERMS_OF_USE);
    }

    public void onPrivacy(View view) {
        showPage(PAGE_PRIVACY);
    }

    public void onLicenses(View view) {
        showFragment(new AboutLicensesFragment());
    }

    @Override
    public void onLicenseClicked(AboutLicensesFragment.License license) {
        showFragment(LicenseTextFragment.newInstance(license));
    }

    private void showPage(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link), this, SimpleWebActivity.class));
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
