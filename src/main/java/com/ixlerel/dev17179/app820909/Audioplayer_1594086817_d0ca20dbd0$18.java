package com.ixlerel.dev17179.app820909;

 final class Audioplayer_1594086817_d0ca20dbd0$18
   implements Runnable
 {
   final Audioplayer_1594086817_d0ca20dbd0 this$0;
   final AudioItem val$item;

   Audioplayer_1594086817_d0ca20dbd0$18(Audioplayer_1594086817_d0ca20dbd0 player, AudioItem item)
   {
     this$0 = player;
     val$item = item;
   }

   @Override
   public final void run()
   {
     this$0.removeDialog(3);
     Audioplayer_1594086817_d0ca20dbd0.access$5300(this$0);
     Audioplayer_1594086817_d0ca20dbd0.access$5500(this$0);
     this$0.trackTitle = val$item.title;
     this$0.trackArtist = "";
     this$0.trackAlbum = "";
     this$0.trackGenre = "";
     this$0.trackComment = "";
     this$0.trackLocation = val$item.location;
     Audioplayer_1594086817_d0ca20dbd0.access$5100(this$0);
     this$0.showTrackInfo = true;
     this$0.showDialog(2);
   }
 }
