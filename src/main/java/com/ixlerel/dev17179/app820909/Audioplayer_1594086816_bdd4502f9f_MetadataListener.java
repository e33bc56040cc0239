package com.ixlerel.dev17179.app820909;

final class Audioplayer_1594086816_bdd4502f9f_MetadataListener implements ResultCallbacks.ResultListener
{
   final Audioplayer_1594086816_bdd4502f9f owner;
   final AudioItem item;

   Audioplayer_1594086816_bdd4502f9f_MetadataListener(Audioplayer_1594086816_bdd4502f9f owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(LoadedResult metadata)
   {
      owner.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String uri, int responseCode)
   {
      // Only response codes -3 and -1 keep the uri on the owner. All other codes are ignored.
      switch (responseCode)
      {
         case -3:
         case -1:
            owner.lastBadHtml = uri;
      }
   }
}
