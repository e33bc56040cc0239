package com.ixlerel.dev17179.app820909;

 /**
  * Result listener bound to one AudioItem, passing each result on to the player together with that
  * item.
  */
 final class Audioplayer_1594086817_d0ca20dbd0$16 implements ResultCallbacks.ResultListener
 {
   final Audioplayer_1594086815_31b9dffac2 this$0;
   final AudioItem val$item;

   Audioplayer_1594086817_d0ca20dbd0$16(Audioplayer_1594086815_31b9dffac2 player, AudioItem item)
   {
     this$0 = player;
     val$item = item;
   }

   @Override
   public final void onResult(LoadedResult result)
   {
     this$0.showTrackInfo(val$item, result);
   }

   @Override
   public final void onError(String message, int code)
   {
     // Only codes -3 and -1 store the stream uri on the player; other codes are ignored.
     if ((code == -3) || (code == -1))
       this$0.lastBadHtml = message;
   }
 }
