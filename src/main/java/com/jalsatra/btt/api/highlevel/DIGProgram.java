/*
 * Holds one controller program in two forms: plain fields, and a BOHE_Program with packed
 * modeBits, weekdayBits, date and start-time bytes. Getters decode from the BOHE_Program whenever
 * one is attached, else they use the fields. Setters update the field and, if a program is
 * attached, re-encode into the packed bytes. Valve durations sit apart in a BOHE_AllValves, one
 * int per valve holding minutes and a chained bit.
 */
package com.jalsatra.btt.api.highlevel;

import com.jalsatra.btt.api.BOHE_AllValves;
import com.jalsatra.btt.api.BOHE_Program;
import com.jalsatra.btt.api.BOHE_StartTime;
import com.jalsatra.btt.api.Constants;
import com.jalsatra.btt.api.Helpers;

import java.util.Calendar;

public class DIGProgram {

	public static final int PROGRAM_TYPE_CYCLICAL = 2;
	public static final int PROGRAM_TYPE_EVEN_ODD = 1;
	public static final int PROGRAM_TYPE_WEEKLY = 0;
	
	public static final boolean PROGRAM_EVEN_DAYS = true;
	public static final boolean PROGRAM_ODD_DAYS = false;
	
	/**
	 * Sentinel for an unused start-time slot; it is above any minute of the day (0..1439), so it
	 * cannot collide with a real time.
	 */
	public static final int PROGRAM_START_TIME_DISABLED = 15555;
	
	/**
	 * Raised by setDurations; nothing in this class clears it.
	 */
	protected boolean needsUpdateDurations;

	//storage for values used when no bohe_program is set
	private boolean enabled;
	private int programType;
	private boolean running;
	private int numValves;

	private boolean[] daysOfWeek;
	private boolean evenDays;
	private int cyclicalPeriod;
	private long cyclicalStartDate;
	/**
	 * Minutes since midnight per slot (for example, 6:30 is 390), or PROGRAM_START_TIME_DISABLED.
	 */
	private int[] startTimes;
	
	private DIGDuration[] durations;

	protected BOHE_Program bohe_program;
	//valve durations are stored separately from the program
	protected BOHE_AllValves bohe_allValves;

	//for user created programs
	public DIGProgram(int numValves) {
		// Both BOHE objects are also created here, so the getters below decode from them rather
		// than from the local fields set in this constructor.
		this.numValves = numValves;
		daysOfWeek = new boolean[7];
		startTimes = new int[Constants.NUM_START_TIMES];
		durations = new DIGDuration[numValves];
		programType = PROGRAM_TYPE_WEEKLY;
		
		bohe_program = new BOHE_Program();
		bohe_allValves = new BOHE_AllValves();
		
	}

	//from the controller
	protected DIGProgram(BOHE_Program bohe_program, int numValves) {
		
		this.bohe_program = bohe_program;
		this.numValves = numValves;
		
		// parse modeBits (enabled, type, cyclical period)
		enabled = (bohe_program.modeBits & Constants.PROGRAM_MODE_BITS_PROGRAM_ON) != 0;

		// Low four bits of modeBits. For example, modeBits 0x43 gives period 3 here, and program
		// type (0x43 >> 5) & 3 = 2, cyclical, further down.
		cyclicalPeriod = bohe_program.modeBits & 0x0F;
		cyclicalStartDate = Helpers.millisFromBOHE_Date(bohe_program.date);

		// parse weekdayBits
		daysOfWeek = new boolean[7];

		// Each weekday bit maps to one slot, Sunday at index 0 through Saturday at index 6, the
		// same order getDaysOfWeek and setDaysOfWeek use.
		daysOfWeek[0]= (bohe_program.weekdayBits & Constants.WEEKDAY_SUNDAY_BIT) != 0;
		daysOfWeek[1] = (bohe_program.weekdayBits & Constants.WEEKDAY_MONDAY_BIT) != 0;
		daysOfWeek[2] = (bohe_program.weekdayBits & Constants.WEEKDAY_TUESDAY_BIT) != 0;
		daysOfWeek[3] = (bohe_program.weekdayBits & Constants.WEEKDAY_WEDNESDAY_BIT) != 0;
		daysOfWeek[4] = (bohe_program.weekdayBits & Constants.WEEKDAY_THURSDAY_BIT) != 0;
		daysOfWeek[5] = (bohe_program.weekdayBits & Constants.WEEKDAY_FRIDAY_BIT) != 0;
		daysOfWeek[6] = (bohe_program.weekdayBits & Constants.WEEKDAY_SATURDAY_BIT) != 0;

		programType= (bohe_program.modeBits >> 5) & 0x3;
		// A clear odd-mode bit means even days, matching PROGRAM_EVEN_DAYS being true.
		evenDays = (bohe_program.modeBits & Constants.PROGRAM_MODE_BITS_ODD_MODE_BIT) == 0;

		// parse startTimes as minutes of day
		startTimes = new int[bohe_program.startTimes.length];
		// Converts each hour and minute pair to minutes of day, sizing the array from the
		// controller's slot count.
		for (int i = 0; i < startTimes.length; i++) {

			startTimes[i] = bohe_program.startTimes[i].hour * 60 + bohe_program.startTimes[i].minute;

		}

		bohe_allValves = new BOHE_AllValves();	

		durations = new DIGDuration[numValves];

		for(int i = 0; i < this.numValves; i++) {
			durations[i] = new DIGDuration(0, false);
		}

	}
	
	/**
	 * Re-reads the enabled state, cyclical fields and start times from a newer BOHE_Program. Start
	 * times go into the existing array, so the new program needs at least that many slots.
	 */
	protected void updateProgram(BOHE_Program bohe_program, int numValves) {
		
		this.numValves = numValves;
		this.bohe_program = bohe_program;
		
		// parse modeBits (enabled, cyclical period)
		enabled = (bohe_program.modeBits & Constants.PROGRAM_MODE_BITS_PROGRAM_ON) != 0;

		cyclicalPeriod = bohe_program.modeBits & 0x0F;
		cyclicalStartDate = Helpers.millisFromBOHE_Date(bohe_program.date);

		for (int i = 0; i < startTimes.length; i++) {

			BOHE_StartTime t = bohe_program.startTimes[i];
			startTimes[i] = t.hour * 60 + t.minute;

		}
		
		durations = new DIGDuration[numValves];

	}
	
	public boolean isEnabled() {
		// Reads the on bit live from modeBits, so changes to the attached program show up without
		// re-parsing.
		if( bohe_program == null ) {
			return enabled;
		}
		else {
			return (bohe_program.modeBits & Constants.PROGRAM_MODE_BITS_PROGRAM_ON) != 0;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
		if( bohe_program != null ) {
			// Turning off masks with 0x7F, clearing the top bit and keeping the low seven.
			if(enabled)
				bohe_program.modeBits |= Constants.PROGRAM_MODE_BITS_PROGRAM_ON;
			else
				bohe_program.modeBits &= 0x7F;
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public int getProgramType() {
		if( bohe_program != null ) {
			return (bohe_program.modeBits >> 5) & 0x3;
		}
		else {
			return programType;
		}
	}

	public void setProgramType(int programType) {
		this.programType = programType;
		
		// 0x9F clears bits 5 and 6 before the new type is ORed in; for example, type 1 adds 0x20.
		// A type above 3 would spill into bit 7, so types must be 0..3.
		if( bohe_program != null ) {
			//clear 
			bohe_program.modeBits &= 0x9F; 
			bohe_program.modeBits = (byte) (bohe_program.modeBits | programType << 5);
		}
	}

	public boolean[] getDaysOfWeek() {
		if( bohe_program != null ) {
			// Builds a fresh array on each call, so edits to the returned array do not reach the
			// packed bits until passed to setDaysOfWeek.
			boolean[] days = new boolean[] { 
					(bohe_program.weekdayBits & Constants.WEEKDAY_SUNDAY_BIT) != 0,
					(bohe_program.weekdayBits & Constants.WEEKDAY_MONDAY_BIT) != 0,
					(bohe_program.weekdayBits & Constants.WEEKDAY_TUESDAY_BIT) != 0, 
					(bohe_program.weekdayBits & Constants.WEEKDAY_WEDNESDAY_BIT) != 0,
					(bohe_program.weekdayBits & Constants.WEEKDAY_THURSDAY_BIT) != 0,
					(bohe_program.weekdayBits & Constants.WEEKDAY_FRIDAY_BIT) != 0, 
					(bohe_program.weekdayBits & Constants.WEEKDAY_SATURDAY_BIT) != 0
			};
			
			return days;
		}
		else {
			return daysOfWeek;
		}
	}

	/**
	 * Expects at least seven entries, Sunday first, and keeps the caller's array itself as the
	 * local copy.
	 */
	public void setDaysOfWeek(boolean[] daysOfWeek) {
		this.daysOfWeek = daysOfWeek; 
		
		if( bohe_program != null ) {
			bohe_program.weekdayBits = (byte) (
					(daysOfWeek[0] ? Constants.WEEKDAY_SUNDAY_BIT : 0) |
							(daysOfWeek[1] ? Constants.WEEKDAY_MONDAY_BIT : 0) |
							(daysOfWeek[2] ? Constants.WEEKDAY_TUESDAY_BIT : 0) |
							(daysOfWeek[3] ? Constants.WEEKDAY_WEDNESDAY_BIT : 0) |
							(daysOfWeek[4] ? Constants.WEEKDAY_THURSDAY_BIT : 0) |
							(daysOfWeek[5] ? Constants.WEEKDAY_FRIDAY_BIT : 0) |
							(daysOfWeek[6] ? Constants.WEEKDAY_SATURDAY_BIT : 0)
					);
		}
	}

	public boolean isEvenDays() {
		if( bohe_program != null ) {
			return (bohe_program.modeBits & Constants.PROGRAM_MODE_BITS_ODD_MODE_BIT) == 0;
		}
		else {
			return evenDays;
		}
	}

	public void setEvenDays(boolean evenDays) {
		this.evenDays = evenDays;
		
		if( bohe_program != null ) {
			// 0xEF clears bit 4, then odd days set it; for example, odd on modeBits 0x20 gives
			// 0x30.
			bohe_program.modeBits &= 0xEF;
			bohe_program.modeBits = (byte) (bohe_program.modeBits | (evenDays ? 0 : 1) << 4);
		}
	}
	
	public int getCyclicalPeriod() {
		if( bohe_program != null ) {
			return bohe_program.dayInterval;
		}
		else {
			return cyclicalPeriod;
		}
	}

	public void setCyclicalPeriod(int cyclicalPeriod) {
		this.cyclicalPeriod = cyclicalPeriod;
		
		if( bohe_program != null ) {
			bohe_program.dayInterval = (byte) cyclicalPeriod;
		}
	}

	public long getCyclicalStartDate() {
		if( bohe_program != null ) {
			return Helpers.millisFromBOHE_Date(bohe_program.date);
		}
		else {
			return cyclicalStartDate;
		}
	}

	public void setCyclicalStartDate(long cyclicalStartDate) {
		this.cyclicalStartDate = cyclicalStartDate;
		
		if (bohe_program != null) {
			// Splits the instant into year, month and day of month in the default time zone;
			// Calendar months start at 0, hence the +1.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(cyclicalStartDate);
			
			bohe_program.date.year = c.get(Calendar.YEAR);
			bohe_program.date.month = (byte) (c.get(Calendar.MONTH) + 1);
			bohe_program.date.day   = (byte) (c.get(Calendar.DATE));
		}
		
	}

	public int[] getStartTimes() {
		if( bohe_program != null ) {
			// Returns NUM_START_TIMES slots. A null slot or hour -1 decodes to
			// PROGRAM_START_TIME_DISABLED, and the result also replaces the local array.
			int[] decodedStartTimes = new int[Constants.NUM_START_TIMES];
			for (int i = 0; i < Constants.NUM_START_TIMES; i++) {
				if(bohe_program.startTimes[i] == null) {
					decodedStartTimes[i] = PROGRAM_START_TIME_DISABLED;
				}
				else if( bohe_program.startTimes[i].hour == (byte)-1 ) {
					decodedStartTimes[i] = PROGRAM_START_TIME_DISABLED;
				}
				else {		
					decodedStartTimes[i] = bohe_program.startTimes[i].hour  * 60 + bohe_program.startTimes[i].minute;
				}
			}
			
			startTimes = decodedStartTimes;
			return decodedStartTimes;
		}
		else {
			return startTimes;
		}
	}

	public void setStartTimes(int[] startTimes) {
		this.startTimes = startTimes;
		
		if( bohe_program != null ) {
			// Expects at least NUM_START_TIMES entries and non-null slot objects. A disabled slot
			// is written as hour and minute -1; otherwise, for example, 390 becomes hour 6, minute
			// 30.
			for (int i = 0; i < Constants.NUM_START_TIMES; i++) {
				if(startTimes[i] == PROGRAM_START_TIME_DISABLED) {
					bohe_program.startTimes[i].hour = (byte) -1;
					bohe_program.startTimes[i].minute = (byte) -1;
				}
				else {
					bohe_program.startTimes[i].hour = (byte) (startTimes[i] / 60);
					bohe_program.startTimes[i].minute = (byte) (startTimes[i] % 60);
				}
			}
		}
	}

	public DIGDuration[] getDurations() {
		if( bohe_allValves != null ) {
										
			// Sized by numValves, so the packed array must hold at least that many entries. The
			// low 15 bits give minutes and the chained bit sets the flag. Each call returns new
			// objects.
			DIGDuration[] newDurations = new DIGDuration[numValves];
			for(int i = 0; i < newDurations.length; i++) {
				newDurations[i] = new DIGDuration(bohe_allValves.durations[i] & 0x7FFF, (bohe_allValves.durations[i] & Constants.PROGRAM_DURATION_CHAINED_BIT) != 0);
			}
			return newDurations;
		}
		else {
			return durations;
		}
	}
	
	//ensure that the duration array has many elements as there are valves, and each element is non-null
	public void setDurations(DIGDuration[] durations) {
		
		this.durations = durations;
		
		needsUpdateDurations = true;
		
		if( bohe_allValves != null ) {
			// Walks every packed slot. Slots past the end of the given array, or holding null, are
			// written as 0xFF; the rest get minutes ORed with the chained bit, so 20 minutes
			// unchained stays 20.
			for (int i = 0; i < bohe_allValves.durations.length; i++) {
				if(i < this.durations.length && this.durations[i] != null) {
					bohe_allValves.durations[i] = durations[i].getMinutes() | (durations[i].isChained() ? Constants.PROGRAM_DURATION_CHAINED_BIT : 0);
				}
				else {
					bohe_allValves.durations[i] = 0xFF;
				}
			}


		}
	}

}
