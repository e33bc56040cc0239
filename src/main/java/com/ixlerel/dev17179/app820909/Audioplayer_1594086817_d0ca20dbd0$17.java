package com.ixlerel.dev17179.app820909;

 final class Audioplayer_1594086817_d0ca20dbd0$17 implements TrackInfoListener
 {
   final Audioplayer_1594086817_d0ca20dbd0 this$0;
   final AudioItem val$item;

   Audioplayer_1594086817_d0ca20dbd0$17(Audioplayer_1594086817_d0ca20dbd0 player, AudioItem item)
   {
     this$0 = player;
     val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
     // Fills the player's track fields from the item and the fetched info, then shows dialog 2.
     // The comment field is always cleared.
     this$0.removeDialog(3);
     Audioplayer_1594086817_d0ca20dbd0.access$5300(this$0);
     this$0.trackTitle = val$item.title;
     // With no info, artist, album and genre become empty strings instead of staying at earlier
     // values.
     if (trackInfo != null)
     {
       this$0.trackArtist = trackInfo.artist;
       this$0.trackAlbum = trackInfo.album;
       this$0.trackGenre = trackInfo.genre;
     }
     else
     {
       this$0.trackArtist = "";
       this$0.trackAlbum = "";
       this$0.trackGenre = "";
     }
     this$0.trackComment = "";
     this$0.trackLocation = val$item.location;
     Audioplayer_1594086817_d0ca20dbd0.access$5100(this$0);
     this$0.showTrackInfo = true;
     Audioplayer_1594086817_d0ca20dbd0.access$5500(this$0);
     this$0.showDialog(2);
   }
 }
