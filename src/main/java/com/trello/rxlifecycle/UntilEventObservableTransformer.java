package com.trello.rxlifecycle;

import rx.d_2;

/**
 * Applies the lifecycle stream to the source; for the same lifecycle and event, equal instances
 * give the same result.
 */
final class UntilEventObservableTransformer<T, R> implements a_2 {
    final d_2<R> lifecycle;
    final R event;

    public UntilEventObservableTransformer(d_2<R> lifecycle, R event) {
        this.lifecycle = lifecycle;
        this.event = event;
    }

    @Override
    public final Object call(Object o) {
        d_2 source = (d_2) o;
        return source.d(this.lifecycle.f(new c$1(this.event)));
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            UntilEventObservableTransformer that = (UntilEventObservableTransformer) o;
            // Equality covers both fields, so transformers built with the same lifecycle and event
            // are interchangeable. A null event throws here and in hashCode.
            return !this.lifecycle.equals(that.lifecycle) ? false : this.event.equals(that.event);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.lifecycle.hashCode();
        // Uses the same fields as equals, which keeps equal instances on equal hash codes.
        result = 31 * result + this.event.hashCode();
        return result;
    }

    public String toString() {
        return "UntilEventObservableTransformer{lifecycle=" + this.lifecycle + ", event=" + this.event + '}';
    }
}
