package com.jalsatra.date;

/**
 * The Interface DateTime is in charge of handling date-time managing. It keeps
 * time information (date and time).
 */
public interface DateTime extends Date, Time {

}
