package com.ixlerel.dev17179.app820909;

/**
 * Shows the item's title and description with artist, album, year and shoutcast blank. The fields
 * are set before dialog 2, which shows them, opens last.
 */
final class Audioplayer_1594086816_bdd4502f9f_ShowTrackInfoTask implements Runnable
{
   final Audioplayer_1594086816_bdd4502f9f owner;
   final AudioItem item;

   Audioplayer_1594086816_bdd4502f9f_ShowTrackInfoTask(Audioplayer_1594086816_bdd4502f9f owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.trackInfoScrollY = 0;
      owner.metadataTask = null;
      owner.gettingTrackInfoItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
