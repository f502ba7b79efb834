/*
 * Makes an Observable stop emitting once a lifecycle Observable emits a given event, by applying
 * takeUntil with the signal that TakeUntilGenerator.takeUntilEvent builds from the two fields. The
 * same lifecycle and event go to the Single and Completable transformers, so all three stop on the
 * same event, and equality and hashing use both fields.
 */
package com.trello.rxlifecycle;

import rx.Observable;

final class UntilEventObservableTransformer<T, R> implements LifecycleTransformer {
    final Observable<R> lifecycle;
    final R event;

    public UntilEventObservableTransformer(Observable<R> lifecycle, R event) {
        this.lifecycle = lifecycle;
        this.event = event;
    }

    @Override
    public final Object call(Object o) {
        // The raw Object input must be an Observable, or this cast throws ClassCastException.
        Observable source = (Observable) o;
        return source.takeUntil(TakeUntilGenerator.takeUntilEvent(this.lifecycle, this.event));
    }

    @Override
    public rx.Single.Transformer forSingle() {
        return new UntilEventSingleTransformer<>(this.lifecycle, this.event);
    }

    @Override
    public rx.Completable.Transformer forCompletable() {
        return new UntilEventCompletableTransformer<>(this.lifecycle, this.event);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            UntilEventObservableTransformer that = (UntilEventObservableTransformer) o;
            // Equal only when both lifecycle and event are equal; equals and hashCode dereference
            // both fields, so they must be non-null.
            return !this.lifecycle.equals(that.lifecycle) ? false : this.event.equals(that.event);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.lifecycle.hashCode();
        result = 31 * result + this.event.hashCode();
        return result;
    }

    public String toString() {
        return "UntilEventObservableTransformer{lifecycle=" + this.lifecycle + ", event=" + this.event + '}';
    }
}
