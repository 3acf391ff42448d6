/*
 * Holds five nullable Integer values and a label, set once in the constructor and read through
 * getters.
 */
package com.jalreza.de.units;

public class ValueSet {
    private Integer first, second, third, fourth, fifth;
    private String label;
    /**
     * The constructor takes the third value before the second: new ValueSet(1, 2, 3, 4, 5, "x")
     * gives getSecond() 3 and getThird() 2.
     */
    public ValueSet(Integer first,Integer third,Integer second, Integer fourth,Integer fifth,String label){
        this.first = first;
        this.second = second;
        this.fifth = fifth;
        this.third = third;
        this.fourth = fourth;
        this.label = label;
    }

    public Integer getFirst() {
        return first;
    }

    public Integer getThird() {
        return third;
    }

    public Integer getSecond() {
        return second;
    }

    public Integer getFourth() {
        return fourth;
    }

    public Integer getFifth() {
        return fifth;
    }

    public String getLabel() {
        return label;
    }
}
