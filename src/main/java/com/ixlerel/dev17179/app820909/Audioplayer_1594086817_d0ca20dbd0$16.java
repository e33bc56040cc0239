package com.ixlerel.dev17179.app820909;

 /**
  * Result listener bound to one AudioItem, passing each result on to the player together with that
  * item.
  */
 final class Audioplayer_1594086817_d0ca20dbd0$16 implements ResultCallbacks.ResultListener
 {
   final Audioplayer_1594086817_d0ca20dbd0 this$0;
   final AudioItem val$item;

   Audioplayer_1594086817_d0ca20dbd0$16(Audioplayer_1594086817_d0ca20dbd0 player, AudioItem item)
   {
     this$0 = player;
     val$item = item;
   }

   @Override
   public final void onResult(LoadedResult result)
   {
     Audioplayer_1594086817_d0ca20dbd0.access$3300(this$0, val$item, result);
   }

   @Override
   public final void onError(String message, int code)
   {
     // Only codes -3 and -1 store the message on the player; other codes are ignored.
     if ((code == -3) || (code == -1))
       this$0.errorMessage = message;
   }
 }
