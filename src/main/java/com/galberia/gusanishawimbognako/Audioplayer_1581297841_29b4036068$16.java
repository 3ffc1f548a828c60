package com.galberia.gusanishawimbognako;

// Hands a lookup result to the player and keeps the message of errors -3 and -1
final class Audioplayer_1581297841_29b4036068$16 implements ResultLoader.ResultListener {
    final Audioplayer_1581297841_29b4036068 outer;
    final AudioItem item;
    
    Audioplayer_1581297841_29b4036068$16(
    	final Audioplayer_1581297841_29b4036068 outer,
    	final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
    @Override
    public final void onResult(final ResultItem result) {
    	// The lookup's item is passed along with the result so outer knows which item it belongs
    	// to.
    	outer.handleResult(item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Errors with any other code are dropped and leave errorMessage unchanged.
        if (code == -3 || code == -1) {
        	outer.errorMessage = message;
        }
    }
}
