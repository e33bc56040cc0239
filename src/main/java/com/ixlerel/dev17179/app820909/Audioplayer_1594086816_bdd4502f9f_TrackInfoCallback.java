/*
 * Fills the owner's track-info fields and opens dialog 2 to show them, after removing dialog 3.
 * Title and description always come from the item, and shoutcast is always blank.
 */
package com.ixlerel.dev17179.app820909;

final class Audioplayer_1594086816_bdd4502f9f_TrackInfoCallback implements TrackInfoListener
{
   final Audioplayer_1594086816_bdd4502f9f owner;
   final AudioItem item;

   Audioplayer_1594086816_bdd4502f9f_TrackInfoCallback(Audioplayer_1594086816_bdd4502f9f owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      owner.trackInfoScrollY = 0;
      owner.trackInfoTitle = item.title;
      // A null result leaves artist, album and year as empty strings.
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.showingTrackInfo = true;
      // Clearing these marks the lookup as finished.
      owner.metadataTask = null;
      owner.gettingTrackInfoItem = null;
      owner.showDialog(2);
   }
}
