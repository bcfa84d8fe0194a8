/*
 * Holds one irrigation controller's device records (general info, scheduled off times, last run,
 * programs with their valve tables, and history) and also unpacks them into plain fields. Each
 * setter writes both the field and the record, and most getters read the record first, falling
 * back to the field or the DIGDevice when the record is null. save() packs the records into one
 * Base64 string in SharedPreferences keyed by serial number, and load() rebuilds a controller from
 * it. setGeneralInfo must run before setProgram and setHistory, because it fixes numValves and
 * reallocates the history arrays.
 */
package com.jalsatra.btt.api.highlevel;

import android.content.SharedPreferences;
import android.util.Base64;

import com.jalsatra.btt.api.BOHE_AllValves;
import com.jalsatra.btt.api.BOHE_Device;
import com.jalsatra.btt.api.BOHE_GeneralInfo;
import com.jalsatra.btt.api.BOHE_History;
import com.jalsatra.btt.api.BOHE_Program;
import com.jalsatra.btt.api.BOHE_RunInfo;
import com.jalsatra.btt.api.BOHE_ScheduledOffTime;
import com.jalsatra.btt.api.BOHE_Valves;
import com.jalsatra.btt.api.Constants;

import java.util.Arrays;

public class DIGController
{
    protected BOHE_GeneralInfo   bohe_generalInfo;
    protected BOHE_ScheduledOffTime bohe_scheduledOffTime;
    protected BOHE_RunInfo      bohe_lastRunInfo;
    protected BOHE_History[]    bohe_histories;
    protected DIGDevice         digDevice;
    private long                lastConnected;

    /**
     * activeValve and activeProgram start at -1 until setActiveValve or setActiveProgram store a
     * value.
     */
    private int activeDuration, activeValve = -1, activeProgram = -1;

    private int rainDelay, numValves;
    private int[] budget;
    private String name;
    private DIGProgram[] programs;
    private DIGScheduledOffDate[] scheduledOffDates;
    private DIGHistory[] history;

    private int battery;
    private int year, month, day, hour, minute;
    private int lastRunDuration, lastRunValve;
    private boolean systemActive, masterValveOn, rainSensorActive;

    //track what's loaded.
    private boolean programLoaded, valvesLoaded;

    public DIGController(DIGDevice device)
    {
        digDevice = device;
        programs = new DIGProgram[Constants.NUM_PROGRAMS];
        name = device.getName();
        // Allocated before setGeneralInfo below, which fills it entry by entry.
        budget = new int[12];
        scheduledOffDates = new DIGScheduledOffDate[Constants.NUM_SCHEDULED_OFF_TIMES];
        lastConnected = System.currentTimeMillis();

        // The defaults make every record non-null from the start, so getters and setters can use
        // them without waiting for device data.
        setScheduledOffTime (BOHE_ScheduledOffTime.newDefaultInstance());
        // Runs before setProgram and setHistory, which read the numValves it sets and write into
        // the history arrays it allocates.
        setGeneralInfo (BOHE_GeneralInfo.newDefaultInstance(1));
        setLastRunInfo (BOHE_RunInfo.fromDevice(device));
        setProgram(BOHE_Program.newDefaultInstance(0));
        // Seeds twelve default history records; setHistory drops any whose valve index is not
        // below numValves.
        for( int i = 1; i <= 12; i++)
             setHistory(BOHE_History.newDefaultInstance(0, i));

        // setProgram above sets programLoaded, so it is cleared here to keep the defaults from
        // counting as loaded data.
        programLoaded = false;
        valvesLoaded = false;

    }

    public void save()
    {
        int pos = 0;

        //Fixed-size buffer: device, general info, scheduled off time, last run info, program count,
        //then the program records followed by their valve tables.
        byte[] bytes = new byte[947];
        // Each part is written at its getBytes() length, and load() steps over it by the matching
        // static size, so the two must agree.
        byte[] deviceBytes = digDevice.device.getBytes();
        byte[] generalBytes = bohe_generalInfo.getBytes();
        byte[] scheduledBytes = bohe_scheduledOffTime.getBytes();
        byte[] lastRunBytes = bohe_lastRunInfo.getBytes();

        System.arraycopy(deviceBytes, 0, bytes, pos, deviceBytes.length);
        pos += deviceBytes.length;
        System.arraycopy(generalBytes, 0, bytes, pos, generalBytes.length);
        pos += generalBytes.length;
        System.arraycopy(scheduledBytes,0, bytes, pos, scheduledBytes.length);
        pos += scheduledBytes.length;
        System.arraycopy(lastRunBytes, 0, bytes, pos, lastRunBytes.length);
        pos += lastRunBytes.length;

        //How many programs are there?  Sort of like a mini array implementation.  Store byte before the data with
        //the length of the following segment.
        int numPrograms = 0;
        for( int i = 0; i < programs.length; i++)
        {
            if( programs[i] != null)
                numPrograms++;
        }
        // A single count byte, so load() learns how many program records and valve tables follow.
        bytes[pos++] = (byte) numPrograms;

        // Programs are written in slot order with empty slots skipped, so a record's position in
        // the blob is not its slot.
        for( int i = 0; i < programs.length; i++)
        {
            DIGProgram pro = programs[i];
            if( pro != null)
            {
                byte[] programData = pro.bohe_program.getBytes();
                System.arraycopy(programData, 0, bytes, pos, programData.length);
                pos += programData.length;
            }
        }




        // Valve tables follow in the same skipped order as the program records, which is how
        // load() pairs them.
        for( int i = 0; i < programs.length; i++)
        {
            DIGProgram pro = programs[i];
            if( pro != null)
            {
                byte[] allvalveData = pro.bohe_allValves.getBytes();
                System.arraycopy(allvalveData, 0, bytes, pos, allvalveData.length);
                pos += allvalveData.length;
            }
        }

        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

        // Without preferences the encoding is done but nothing is stored.
        if( DIGSDK.singleton.mSharedPreferences == null)
            return;

        SharedPreferences.Editor editor = DIGSDK.singleton.mSharedPreferences.edit();
        // load() reads this same key, so the serial number is the only link between a saved blob
        // and its controller.
        editor.putString("controller_"+ digDevice.getSerialNumber(), base64);
        editor.commit();
    }

    public void deleteHistoryData()
    {
        if( DIGSDK.singleton.mSharedPreferences == null)
            return;

        SharedPreferences.Editor editor = DIGSDK.singleton.mSharedPreferences.edit();
        // Removes the whole saved snapshot as well as the name entry for this serial.
        editor.remove("controller_"+digDevice.getSerialNumber());
        editor.remove("controller_name_"+digDevice.getSerialNumber());
        editor.commit();
    }

    public static DIGController load(long serial)
    {
        DIGController dig = null;
        String key = "controller_"+serial;
        SharedPreferences pref = DIGSDK.singleton.mSharedPreferences;
        // With no saved entry, serial 0 yields a demo controller and any other serial yields null.
        if( !pref.contains(key))
        {
            if( serial == 0)
            {
                 return createDemoController(Constants.DEMO_NUM_VALVES);
            }
            return null;
        }

        String base64 = pref.getString("controller_"+serial, "");
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        int pos = 0;

        //Record offsets as written by save().
        BOHE_Device bohe_device = new BOHE_Device(bytes, pos);
        // Offsets come from each record's static size, matching the lengths save() wrote.
        pos += BOHE_Device.size;
        BOHE_GeneralInfo general = new BOHE_GeneralInfo(bytes, pos);
        pos += BOHE_GeneralInfo.size;
        BOHE_ScheduledOffTime scheduled = new BOHE_ScheduledOffTime(bytes, pos);

        pos += BOHE_ScheduledOffTime.size;
        BOHE_RunInfo run = new BOHE_RunInfo(bytes, pos);

        DIGDevice device = new DIGDevice(bohe_device);
        // The constructor first installs all its defaults, and the saved records then replace
        // them; setGeneralInfo reallocates the history arrays, so no history survives a load.
        dig = new DIGController(device);
        // General info goes in before any program, so setProgram builds DIGPrograms with the saved
        // valve count.
        dig.setGeneralInfo(general);
        dig.setScheduledOffTime(scheduled);
        dig.setLastRunInfo(run);

        // Jumps to the count byte at a fixed offset, so the four leading records must add up to 64
        // bytes.
        pos = 64;
        int numPrograms = bytes[pos++];
        // The k-th valve table belongs to the k-th program record, whatever its slot.
        DIGProgram[] loaded = new DIGProgram[numPrograms];
        //re-create programs
        for( int i = 0; i < numPrograms; i++)
        {
            BOHE_Program program = new BOHE_Program(bytes, pos);
            pos += BOHE_Program.size;
            // setProgram stores by the record's program number, while loaded keeps read order; a
            // default program 0 from the constructor stays unless a saved record replaces it.
            loaded[i] = dig.setProgram(program);

        }
        //Set the durations.
        for( int i = 0; i < numPrograms; i++ )
        {
            // Arrays.copyOfRange pads with zeros if the blob ends early, so a short blob gives
            // zeroed valve tables.
            byte[] buffer = Arrays.copyOfRange(bytes, pos,pos+ BOHE_AllValves.size);
            pos += BOHE_AllValves.size;
            BOHE_AllValves valves = new BOHE_AllValves(buffer);
            // Assigned directly rather than through setValvesForProgram, so valvesLoaded stays
            // false after a load.
            loaded[i].bohe_allValves = valves;
        }

        return dig;
    }

    public static DIGController createDemoController(int numVal)
    {
        DIGController dig;
        BOHE_Device bohe_device = BOHE_Device.createDemoDevice();
        BOHE_GeneralInfo general = BOHE_GeneralInfo.createDemoObject(numVal);
        BOHE_ScheduledOffTime scheduled = BOHE_ScheduledOffTime.createDemoObject();
        BOHE_RunInfo run = BOHE_RunInfo.createDemoObject();

        DIGDevice device = new DIGDevice(bohe_device);
        dig = new DIGController(device);
        dig.setGeneralInfo(general);
        dig.setScheduledOffTime(scheduled);
        dig.setLastRunInfo(run);


        // Set before any program is built, so each demo DIGProgram is sized for numVal valves.
        dig.numValves = numVal;
        // A single-valve demo gets one program; any other count fills every program slot.
        int loopCount = (numVal == 1) ? 1 : Constants.NUM_PROGRAMS;

        DIGProgram program = null;
        for( int i = 0; i < loopCount; i++)
        {
            program = dig.setProgram(BOHE_Program.createDemoObject(i));
            DIGDuration[] durs = new DIGDuration[numVal];
            for( int j = 0; j < numVal; j++)
            {
                // Every demo duration starts at zero and unchained.
                durs[j] = new DIGDuration(0, false);
            }
            program.setDurations(durs);
        }

        // Sized from the demo valve count; bohe_histories is left with only null entries.
        dig.bohe_histories = new BOHE_History[12*dig.numValves];
        dig.history = new DIGHistory[12*dig.numValves];
        for( int month = 0; month < 12; month++)
        {
            for( int valve = 0; valve < dig.numValves; valve++)
            {
                // Uses the same layout as setHistory, index = valve*12 + month with month counting
                // from 0, so valve 1, month 0 lands at 12; run times are random whole values from
                // 0 to 179.
                dig.history[month+(valve*12)] =
                        new DIGHistory(month+1,valve,(int)(Math.random()*180));
            }
        }



        return dig;
    }

    protected void setGeneralInfo(BOHE_GeneralInfo generalInfo)
    {
        bohe_generalInfo = generalInfo;
        rainDelay = bohe_generalInfo.rainDelayDays;
        numValves = bohe_generalInfo.numValves;
        for( int i = 0; i < budget.length; i++)
        {
            // The mask reads each budget byte as unsigned, so a stored -56 becomes 200.
            budget[i] = bohe_generalInfo.budget[i]&0xFF;
        }
        systemActive = (bohe_generalInfo.operationalFlags & Constants.OPERATIONAL_FLAGS_SYSTEM_ON) != 0;
        masterValveOn = (bohe_generalInfo.operationalFlags & Constants.OPERATIONAL_FLAGS_MASTER_VALVE_ON) != 0;
        rainSensorActive = (bohe_generalInfo.operationalFlags & Constants.OPERATIONAL_FLAGS_RAIN_SENSOR_ON) != 0;

        // Reallocating drops any earlier history, and with numValves 0 the arrays are empty and
        // setHistory rejects every record.
        bohe_histories = new BOHE_History[12*numValves];
        history = new DIGHistory[12*numValves];
    }

    protected void setLastRunInfo(BOHE_RunInfo runInfo)
    {
        bohe_lastRunInfo = runInfo;
        year = bohe_lastRunInfo.dateTime.date.year;
        month = bohe_lastRunInfo.dateTime.date.month;
        day = bohe_lastRunInfo.dateTime.date.day;
        hour = bohe_lastRunInfo.dateTime.time.hour;
        minute = bohe_lastRunInfo.dateTime.time.minute;
        lastRunDuration = bohe_lastRunInfo.duration;
        lastRunValve = bohe_lastRunInfo.valveNumber;


        // Only the date, time and duration are copied to the device, not the valve number.
        DIGDevice device = getDigDevice();
        device.setYear(bohe_lastRunInfo.dateTime.date.year);
        device.setMonth(bohe_lastRunInfo.dateTime.date.month);
        device.setDay(bohe_lastRunInfo.dateTime.date.day);
        device.setHour(bohe_lastRunInfo.dateTime.time.hour);
        device.setMinute(bohe_lastRunInfo.dateTime.time.minute);
        device.setDuration(bohe_lastRunInfo.duration);
    }

    protected DIGProgram setProgram(BOHE_Program program)
    {
        DIGProgram dig = new DIGProgram(program, numValves);
        // The program number is the slot index, so a later record with the same number replaces
        // the earlier DIGProgram whole.
        programs[program.programNumber] = dig;
        programLoaded = true;

        return dig;
    }

    /**
     * Needs setProgram to have filled the program's slot first, because it edits that program's
     * existing durations array.
     */
    public void setValvesForProgram(BOHE_Valves valves)
    {
        DIGDuration[] durations = programs[valves.programNumber].getDurations();

        for( int i = 0; i < valves.durations.length; i++)
        {
            // Entries past the program's valve count are dropped; with startingValveNumber 4,
            // three values and six valves, only valves 4 and 5 are written.
            if( valves.startingValveNumber + i < durations.length)
            {
                // Each raw value carries the chained flag in PROGRAM_DURATION_CHAINED_BIT; the
                // flag is split off and the rest is kept as the duration.
                durations[valves.startingValveNumber + i] =
                        new DIGDuration(valves.durations[i] & (~Constants.PROGRAM_DURATION_CHAINED_BIT), (valves.durations[i] & Constants.PROGRAM_DURATION_CHAINED_BIT) != 0);
            }
        }
        programs[valves.programNumber].setDurations(durations);
        valvesLoaded = true;
    }

    public boolean hasLoadedPrograms()
    {
        // True only when both setProgram and setValvesForProgram have run since construction.
        return programLoaded && valvesLoaded;
    }



    protected void setScheduledOffTime(BOHE_ScheduledOffTime scheduled)
    {
        bohe_scheduledOffTime = scheduled;
        scheduledOffDates = new DIGScheduledOffDate[Constants.NUM_SCHEDULED_OFF_TIMES];
        for( int i = 0; i < scheduledOffDates.length; i++)
        {
            // The record stores months from 1 and the DIGScheduledOffDate from 0, so a stored 3
            // becomes 2; setScheduledOffDates adds the 1 back.
            scheduledOffDates[i] =
                    new DIGScheduledOffDate((scheduled.month[i]&0xFF) -1 , scheduled.day[i]&0xFF);
        }
    }

    protected void setHistory(BOHE_History his){

        // History for valves outside the current valve count is ignored, which also guards the
        // array bounds.
        if (his.valve >= numValves) return;
        if (bohe_histories != null)
            bohe_histories[his.valve * 12 + his.month - 1] = his;
        // Slot is valve*12 + month - 1 with a 1-based month; valve 2, month 5 gives 27.
        history[his.valve*12+his.month-1] = new DIGHistory(his.month, his.valve, his.runTimeMinutes);
    }

    protected void setActiveValve(int runningValve)
    {
        activeValve = runningValve;
        if( digDevice != null)
            digDevice.setValveRunning(runningValve);
    }

    protected void setActiveProgram(int runningProgram)
    {
        activeProgram = runningProgram;
    }

    protected void setActiveDuration(int activeDuration)
    {
        this.activeDuration = activeDuration;
    }

    protected void setStatusFlags(int flags)
    {
        digDevice.updateStatusFlags(flags);
    }

    public int getActiveValve()
    {
        return activeValve;
    }
    public int getActiveProgram()
    {
        return activeProgram;
    }
    public int getActiveDuration()
    {
        return activeDuration;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public DIGProgram[] getPrograms() { return programs; }

    public void setRssi(int rssi) { digDevice.setRssi(rssi);}

    public int getRssi() { return digDevice.getRssi(); }




    public void setPrograms(DIGProgram[] programs)
    {
        this.programs = programs;
    }

    public int getNumValves()
    {
    	// Reads the record when present, so a direct change to numValves is seen only when there
    	// is no general info record.
    	if(bohe_generalInfo==null) return numValves;
    	else
    		return bohe_generalInfo.numValves;
    }

    public int getMajorVersion()
    {
    	if(bohe_generalInfo==null) return 0;
    	else
    		return bohe_generalInfo.versionMajor;
    }

    public int getMinorVersion()
    {
    	if(bohe_generalInfo==null)return 0;
    	else
    		return bohe_generalInfo.versionMinor;
    }

    public int getBuildVersion()
    {
    	if(bohe_generalInfo==null) return 0;
    	else
    		return bohe_generalInfo.versionBuild;
    }

    public DIGDevice getDigDevice()
    {
        return digDevice;
    }

    public boolean isSystemActive()
    {
        if( bohe_generalInfo == null)
            return systemActive;
        else
            return (bohe_generalInfo.operationalFlags & Constants.OPERATIONAL_FLAGS_SYSTEM_ON) != 0;

    }

    public boolean hasMasterValve()
    {
        return digDevice.hasMasterValve();
    }

    public boolean isMasterValveOn()
    {
        // Reports off whenever the device has no master valve, whatever the flag says.
        if( !hasMasterValve()) return false;
        if( bohe_generalInfo == null)
            return masterValveOn;
        else
            return (bohe_generalInfo.operationalFlags & Constants.OPERATIONAL_FLAGS_MASTER_VALVE_ON) != 0;
    }

    public boolean hasRainSensor()
    {
        return digDevice.hasRainSensor();
    }

    public boolean isRainSensorActive()
    {
        // Reports inactive whenever the device has no rain sensor, whatever the flag says.
        if( !hasRainSensor()) return false;
        if( bohe_generalInfo == null)
            return rainSensorActive;
        else
            return ((bohe_generalInfo.operationalFlags) & Constants.OPERATIONAL_FLAGS_RAIN_SENSOR_ON) != 0;

    }

    public boolean isRainSensed()
    {
        if( !hasRainSensor()) return false;
        if( digDevice == null) return false;
        return digDevice.isRainSensed();
    }

    public int getRainDelay()
    {
        if( bohe_generalInfo == null)
            return rainDelay;
        else
            return bohe_generalInfo.rainDelayDays;
    }

    public int[] getBudget()
    {
        return budget;
    }

    public DIGScheduledOffDate[] getScheduledOffDates()
    {
        return scheduledOffDates;
    }
    public DIGHistory[] getHistories(){return history;}



    public int getLastRunDuration()
    {
    	if (bohe_lastRunInfo==null)
        {
            // Without a run record the device's duration is used, and the cached field is used
            // only when there is no device either.
            if (digDevice==null)
                return lastRunDuration;
            return digDevice.getDuration();
        }
    	else return bohe_lastRunInfo.duration;
    }
    
    /**
     * Updates the cached field, the run record and the device together; the run record and device
     * must be non-null, which the constructor ensures.
     */
    public void setLastRunDuration(int duration)
    {
    	lastRunDuration = duration;
    	bohe_lastRunInfo.duration = duration;
        digDevice.setDuration(duration);
    }
    
    public int getLastRunValve()
    {
    	if (bohe_lastRunInfo==null)
        {
            if (digDevice == null)
                return lastRunValve;
            return digDevice.getValveRunning();
        }else
	    	if (bohe_lastRunInfo.valveNumber == 255) return -1;
	    	else return bohe_lastRunInfo.valveNumber;
    }
    
    public void setLastRunValve(int valve)
    {
    	lastRunValve = valve;
        digDevice.setValveRunning(valve);
    	if (valve == -1)
    	     bohe_lastRunInfo.valveNumber = -1;
    	else bohe_lastRunInfo.valveNumber = (byte)valve;
    }

    public void setScheduledOffDates(DIGScheduledOffDate[] scheduledOffDates) {
        // Keeps the caller's array itself and copies each date into the record, adding 1 to the
        // month to undo the shift made in setScheduledOffTime.
        this.scheduledOffDates = scheduledOffDates;

        if (bohe_scheduledOffTime != null) {
            for (int i = 0; i < scheduledOffDates.length; i++) {
                bohe_scheduledOffTime.day[i] = (byte) (scheduledOffDates[i].getDay() & 0xFF);
                bohe_scheduledOffTime.month[i] = (byte) ((scheduledOffDates[i].getMonth() & 0xFF) + 1);
            }
        }
    }

    public void setBudget(int[] budget) {
        // The record keeps only the low 8 bits of each value, so 300 is stored as 44, while
        // getBudget returns the caller's array unchanged.
        this.budget = budget;

        if (bohe_generalInfo != null)
            for (int i = 0; i < budget.length; i++)
                bohe_generalInfo.budget[i] = (byte) budget[i];
    }

    public void setRainDelay(int rainDelay) {
        this.rainDelay = rainDelay;

        if (bohe_generalInfo != null)
            bohe_generalInfo.rainDelayDays = (byte) rainDelay;
    }

    public void setMasterValveOn(boolean masterValveOn) {
        this.masterValveOn = masterValveOn;

        // Sets or clears only the master valve bit and leaves the other operational flags as they
        // are.
        if (bohe_generalInfo != null)
            if (masterValveOn)
                bohe_generalInfo.operationalFlags |= Constants.OPERATIONAL_FLAGS_MASTER_VALVE_ON;
            else
                bohe_generalInfo.operationalFlags &= ~Constants.OPERATIONAL_FLAGS_MASTER_VALVE_ON;

    }

    public void setRainSensorActive(boolean rainSensorActive) {
        this.rainSensorActive = rainSensorActive;

        // Sets or clears only the rain sensor bit and leaves the other operational flags as they
        // are.
        if (bohe_generalInfo != null)
            if (rainSensorActive)
                bohe_generalInfo.operationalFlags |= Constants.OPERATIONAL_FLAGS_RAIN_SENSOR_ON;
            else
                bohe_generalInfo.operationalFlags &= ~Constants.OPERATIONAL_FLAGS_RAIN_SENSOR_ON;

    }

    public void setSystemActive(boolean systemActive) {
        this.systemActive = systemActive;

        // Sets or clears only the system-on bit and leaves the other operational flags as they
        // are.
        if (bohe_generalInfo != null)
            if (systemActive)
                bohe_generalInfo.operationalFlags |= Constants.OPERATIONAL_FLAGS_SYSTEM_ON;
            else
                bohe_generalInfo.operationalFlags &= ~Constants.OPERATIONAL_FLAGS_SYSTEM_ON;

    }


    public int getBattery() {
        // The device's battery value wins, and the field is used only when there is no device.
        return digDevice != null ? digDevice.getBattery() : battery;
    }

    public void setBattery(int battery)
    {
        this.battery = battery;
        if( digDevice != null)
            digDevice.setBattery(battery);
    }

    public int getYear() {
        // Like the other date and time getters, reads the run record first, then the device, then
        // the cached field.
        if (bohe_lastRunInfo != null)
            return bohe_lastRunInfo.dateTime.date.year;
        else if (digDevice != null)
            return digDevice.getYear();
        return year;
    }

    public void setYear(int year) {
        // Like the other date and time setters, writes the cached field, the run record and the
        // device, skipping whichever is null.
        this.year = year;

        if (bohe_lastRunInfo != null)
            bohe_lastRunInfo.dateTime.date.year = year;
        if (digDevice != null)
            digDevice.setYear(year);

    }

    public int getMonth() {
        if (bohe_lastRunInfo != null)
            return bohe_lastRunInfo.dateTime.date.month;
        else if (digDevice != null)
            return digDevice.getMonth();

        return month;
    }

    public void setMonth(int month) {
        this.month = month;

        if (bohe_lastRunInfo != null)
            bohe_lastRunInfo.dateTime.date.month = (byte) month;
        if (digDevice != null)
            digDevice.setMonth(month);

    }

    public int getDay() {

        if (bohe_lastRunInfo != null)
            return bohe_lastRunInfo.dateTime.date.day;
        else if (digDevice != null)
            return digDevice.getDay();

        return day;
    }

    public void setDay(int day) {
        this.day = day;

        if (bohe_lastRunInfo != null)
            bohe_lastRunInfo.dateTime.date.day = (byte) day;
        if (digDevice != null)
            digDevice.setDay(day);

    }

    public int getHour() {
        if (bohe_lastRunInfo != null)
            return bohe_lastRunInfo.dateTime.time.hour;
        else if (digDevice != null)
            return digDevice.getHour();

        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;

        if (bohe_lastRunInfo != null)
            bohe_lastRunInfo.dateTime.time.hour = (byte) hour;
        if (digDevice != null)
            digDevice.setHour(hour);

    }

    public int getMinute() {
        if (bohe_lastRunInfo != null)
            return bohe_lastRunInfo.dateTime.time.minute;
        else if (digDevice != null)
            return digDevice.getMinute();

        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;

        if (bohe_lastRunInfo != null)
            bohe_lastRunInfo.dateTime.time.minute = (byte) minute;
        if (digDevice != null)
            digDevice.setMinute(minute);

    }



    public long getLastConnected()
    {
        return lastConnected;
    }

    /**
     * Starts as the construction time, including for loaded and demo controllers.
     */
    public void setLastConnected(long lastConnected)
    {
        this.lastConnected = lastConnected;
    }

}
