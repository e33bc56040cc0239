package com.ixlerel.dev17179.app820909;

import android.widget.Toast;

 final class Audioplayer_1594086817_d0ca20dbd0$19
   implements Runnable
 {
   final Audioplayer_1594086815_31b9dffac2 this$0;

   Audioplayer_1594086817_d0ca20dbd0$19(Audioplayer_1594086815_31b9dffac2 player)
   {
     this$0 = player;
   }

   @Override
   public final void run()
   {
     this$0.removeDialog(3);
     // Duration 1 equals Toast.LENGTH_LONG. No track fields change on this path.
     Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
 }
