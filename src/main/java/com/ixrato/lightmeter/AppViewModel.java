/*
 * Keeps the light meter's statistics in an activity-scoped ViewModel so they outlive the
 * fragment's views. Each number is held twice: in a LiveData holder for average, maximum, minimum,
 * running sum and start flag, and in a plain field, next to the list of readings. Writers push
 * values through the set...Data methods. The fragment's observers copy each emitted value back
 * into the plain fields, and the fragment reads those fields to re-emit everything when its view
 * is rebuilt.
 */
package com.ixrato.lightmeter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public class AppViewModel extends ViewModel {

    private MutableLiveData<Double> mAverage = new MutableLiveData<>();
    /**
     * The identity map hands each holder out as read-only LiveData; a mapped LiveData forwards its
     * source's values only while it has an active observer.
     */
    private LiveData<Double> mAverageData = Transformations.map(mAverage, ave -> ave);
    private MutableLiveData<Double> mMaximum = new MutableLiveData<>();
    private LiveData<Double> mMaximumData = Transformations.map(mMaximum, max -> max);
    private MutableLiveData<Double> mMinimum = new MutableLiveData<>();
    private LiveData<Double> mMinimumData = Transformations.map(mMinimum, min -> min);
    private MutableLiveData<Double> mLightIndex = new MutableLiveData<>();
    private LiveData<Double> mLightIndexData = Transformations.map(mLightIndex, lightIndex -> lightIndex);
    private MutableLiveData<Boolean> mStart = new MutableLiveData<>();
    private LiveData<Boolean> mStartData  = Transformations.map(mStart, start -> start);

    public void setAverageData(Double average) {
        // LiveData's setValue must run on the main thread; active observers of the mapped LiveData
        // receive the value.
        this.mAverage.setValue(average);
    }
    public LiveData<Double> getAverageData() { return this.mAverageData; }
    public void setMaximumData(Double maximum) {
        this.mMaximum.setValue(maximum);
    }
    public LiveData<Double> getMaximumData() { return this.mMaximumData; }
    public void setMinimumData(Double minimum) {
        this.mMinimum.setValue(minimum);
    }
    public LiveData<Double> getMinimumData() { return this.mMinimumData; }
    public void setLightIndexData(Double lightIndex) {
        this.mLightIndex.setValue(lightIndex);
    }
    public LiveData<Double> getLightIndexData() { return this.mLightIndexData; }
    public void setStartData(Boolean start) {
        this.mStart.setValue(start);
    }
    public LiveData<Boolean> getStartData() { return this.mStartData; }

    /**
     * Plain mirrors that the fragment reads back after its view is rebuilt; lightIndex holds the
     * running sum of readings, in whichever unit is shown.
     */
    private Double lightIndex = 0.0;
    private ArrayList<Double> luxData = new ArrayList<>();
    private Double average = 0.0, maximum = 0.0, minimum = 0.0;
    /**
     * True until the first reading after creation, a reset or a calibration change; that reading
     * seeds both minimum and maximum.
     */
    private boolean isStart = true;

    public Double getLightIndex() {
        return lightIndex;
    }
    public void setLightIndex(Double lightIndex) {
        this.lightIndex = lightIndex;
    }
    /**
     * The list is returned by reference, so callers add to and clear it directly; its size is the
     * average's divisor.
     */
    public ArrayList<Double> getLuxData() {
        return luxData;
    }
    public void setLuxData(ArrayList<Double> luxData) {
        this.luxData = luxData;
    }

    public Double getAverage() {
        return average;
    }

    public void setAverage(Double average) {
        this.average = average;
    }

    public Double getMaximum() {
        return maximum;
    }

    public void setMaximum(Double maximum) {
        this.maximum = maximum;
    }

    public Double getMinimum() {
        return minimum;
    }

    public void setMinimum(Double minimum) {
        this.minimum = minimum;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setStart(boolean start) {
        isStart = start;
    }
}
