/*
 * Forwards loader callbacks for one AudioItem to its outer player. A finished load goes to
 * access$3300 together with the item and the result, while messages only update the outer's
 * loadErrorMessage.
 */
package com.belvadex.rayyan;

final class Audioplayer_1592464588_f8c3e02b6e$16
    implements Loader.LoaderCallback
{

    final Audioplayer_1592464588_f8c3e02b6e outer;
    final AudioItem item;

    Audioplayer_1592464588_f8c3e02b6e$16(Audioplayer_1592464588_f8c3e02b6e outerClass, AudioItem audioItem)
    {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void onLoadComplete(LoadResult loadResult)
    {
        // The item captured at construction tells the outer which load finished.
        Audioplayer_1592464588_f8c3e02b6e.access$3300(outer, item, loadResult);
    }

    @Override
    public final void onLoadMessage(String message, int resultCode)
    {
        // Only the error codes keep the message in loadErrorMessage; messages with other codes
        // are dropped.
        if(resultCode == Loader.CANNOT_PLAY || resultCode == Loader.FILE_MISSING)
            outer.loadErrorMessage = message;
    }
}
