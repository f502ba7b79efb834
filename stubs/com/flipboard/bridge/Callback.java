// A stand-in for the maker's JavaScript bridge library (com.flipboard.bridge), which is not
// fetched here: receives the value a bridge call returns.
package com.flipboard.bridge;

public interface Callback<T> {
    void onResult(T value);
}
