package com.raltetec.utils;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.raltetec.app.R;

import me.relex.circleindicator.CircleIndicator;

/**
 * Defines a Toolbar, a next button, a ViewPager and a CircleIndicator
 */

public abstract class PagerActivity extends AppCompatActivity {
   protected ViewPager pager;
   protected TextView nextButton;

   protected void setupIndicator() {
      // indicator
      CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
      indicator.setViewPager(pager);
   }

   /**
    * Back steps one page back; on the first page it defers to onBackAtStart(). Keep this in line
    * with the toolbar home handling below.
    */
   @Override
   public void onBackPressed() {
      // move to previous page if we can
      if (pager.getCurrentItem() > 0) {
         pager.setCurrentItem(pager.getCurrentItem() - 1);
      } else {
         onBackAtStart();
      }
   }

   /**
    * Subclasses must call setContentView before super.onCreate, because the toolbar, pager and
    * button are looked up here.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Finds toolbars
      Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
      setSupportActionBar(myToolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);

      // pager & page selector
      pager = (ViewPager) findViewById(R.id.viewpager);
      nextButton = (TextView) findViewById(R.id.next_btn);

      // defines OnClick listeners
      nextButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // On the last page, Next calls onFinished() instead of advancing. The pager needs an
            // adapter before the first click.
            int nextItem = pager.getCurrentItem() + 1;
            // if we are on the last page : NEXT or FINISH
            if (nextItem >= pager.getAdapter().getCount()) {
               onFinished();
            } else {
               pager.setCurrentItem(nextItem, true);
            }
         }
      });
   }

   // Handle the toolbar back button
   @Override
   public boolean onOptionsItemSelected(MenuItem item){
      if (item.getItemId() == android.R.id.home) {
         // move to previous page
         if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
         } else {
            onBackAtStart();
         }
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   // Callbacks
   public abstract void onBackAtStart();
   /**
    * Called when Next is pressed on the last page.
    */
   public abstract void onFinished();
}
