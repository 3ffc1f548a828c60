package com.galberia.gusanishawimbognako;

/**
 * Result listener that passes a result for one item back to the outer class.
 */
final class Audioplayer_1581297842_c1111bfe61$16
implements ResultLoader.ResultListener {

    final Audioplayer_1581297842_c1111bfe61 this$0;
    final AudioItem val$item;

    Audioplayer_1581297842_c1111bfe61$16(Audioplayer_1581297842_c1111bfe61 audioplayer_1581297842_c1111bfe61, 
                      AudioItem audioitem)
    {
        this$0 = audioplayer_1581297842_c1111bfe61;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ResultItem resultitem)
    {
        Audioplayer_1581297842_c1111bfe61.handleResult(this$0, val$item, resultitem);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Other error codes are ignored.
        if(i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
