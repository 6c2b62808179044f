package com.daldelix.blecarnewtorc.model;

/**
 * A car found by the scan: its six-hex-digit id, the name shown for it, and whether it is chosen.
 */
public class MyDevice {

    private String address;
    private String name;
    private boolean selected;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
