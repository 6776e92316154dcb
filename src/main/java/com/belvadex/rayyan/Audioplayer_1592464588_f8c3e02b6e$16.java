package com.belvadex.rayyan;

// Referenced classes of package com.belvadex.rayyan:
//            Audioplayer_1592464588_f8c3e02b6e, AudioItem

final class Audioplayer_1592464588_f8c3e02b6e$16
    implements Loader.LoaderCallback
{

    final Audioplayer_1592464588_f8c3e02b6e outer;
    final com.belvadex.rayyan.AudioItem item;

    Audioplayer_1592464588_f8c3e02b6e$16(Audioplayer_1592464588_f8c3e02b6e outerClass, com.belvadex.rayyan.AudioItem audioItem)
    {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void onLoadComplete(LoadResult loadResult)
    {
        // Passes the result to the outer class together with the item this load was started for.
        Audioplayer_1592464588_f8c3e02b6e.access$3300(outer, item, loadResult);
    }

    @Override
    public final void onLoadMessage(String s, int resultCode)
    {
        // Only result codes -3 and -1 keep the message in loadErrorMessage; messages with other
        // codes are dropped.
        if(resultCode == -3 || resultCode == -1)
            // Keep the message for the error result codes
            outer.loadErrorMessage = s;
    }
}
