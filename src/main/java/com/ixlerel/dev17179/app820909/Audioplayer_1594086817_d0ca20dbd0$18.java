package com.ixlerel.dev17179.app820909;

 final class Audioplayer_1594086817_d0ca20dbd0$18
   implements Runnable
 {
   final Audioplayer_1594086815_31b9dffac2 this$0;
   final AudioItem val$item;

   Audioplayer_1594086817_d0ca20dbd0$18(Audioplayer_1594086815_31b9dffac2 player, AudioItem item)
   {
     this$0 = player;
     val$item = item;
   }

   @Override
   public final void run()
   {
     this$0.removeDialog(3);
     this$0.trackInfoScrollY = 0;
     this$0.trackInfoTask = null;
     this$0.pendingTrackItem = null;
     this$0.trackInfoTitle = val$item.title;
     this$0.trackInfoArtist = "";
     this$0.trackInfoAlbum = "";
     this$0.trackInfoYear = "";
     this$0.trackInfoShoutcast = "";
     this$0.trackInfoDescription = val$item.description;
     this$0.showingTrackInfo = true;
     this$0.showDialog(2);
   }
 }
