/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.ixlerel.dev17179.app820909;

import android.widget.Toast;

final class Audioplayer_1594086816_bdd4502f9f_TrackInfoErrorTask implements Runnable
{
   final Audioplayer_1594086816_bdd4502f9f owner;

   Audioplayer_1594086816_bdd4502f9f_TrackInfoErrorTask(Audioplayer_1594086816_bdd4502f9f owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
