/*
 * Wraps an ExprOptions value by passing it to OptionsHolder.
 */
package firestore.query;

import holder.OptionsHolder;

public final class ExprOptionsHolder extends OptionsHolder {
    
    public ExprOptionsHolder(ExprOptions options) {
		super(options);
	}
}
