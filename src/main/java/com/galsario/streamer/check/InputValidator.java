package com.galsario.streamer.check;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Checks a text field as the user types: it validates the field's text when made and after every
 * change, and hands each result to the result hook. A form overrides one validation hook (isValid
 * or validate) and one result hook (onValidChanged, onValidated, onValidationResult or
 * onValidityChanged).
 */
public abstract class InputValidator<T> implements TextWatcher {

    public InputValidator(TextView field) {
        field.addTextChangedListener(this);
        check(field.getText());
    }

    @SuppressWarnings("unchecked")
    private void check(CharSequence text) {
        onValidChanged(isValid((T) text.toString()));
    }

    protected boolean isValid(T input) {
        return validate(input);
    }

    protected boolean validate(T input) {
        return true;
    }

    protected void onValidChanged(boolean valid) {
        onValidated(valid);
    }

    protected void onValidated(boolean valid) {
        onValidationResult(valid);
    }

    protected void onValidationResult(boolean valid) {
        onValidityChanged(valid);
    }

    protected void onValidityChanged(boolean valid) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        check(s);
    }
}
