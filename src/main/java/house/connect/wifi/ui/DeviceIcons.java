/*
 * Maps each device type to a string resource for its label and a drawable resource for its icon,
 * all taken from one fixed table. The first static block fills an ordered list of 79 entries. The
 * second block runs after it, because static initializers execute in source order, and copies each
 * type and icon id into a hash map. Label lookups scan the list in order, while icon lookups use
 * the map, so the two paths could disagree if a type were ever listed twice. Both fall back to a
 * default when a type is missing: icon_undefined for labels and ic_generic for icons.
 */
package house.connect.wifi.ui;

import house.connect.wifi.R;
import house.connect.wifi.device.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DeviceIcons{
	/**
	 * The ordered source table for both lookups. Nothing in this class changes it after class
	 * initialization, so every caller sees the same contents. Order matters only to getIconLabel,
	 * which returns the first matching entry.
	 */
	private static ArrayList<IconEntry> icons = new ArrayList<IconEntry>();

	static {
		// UNDEFINED sits first, so a label scan for it stops after one comparison. Each line pairs
		// a type with its label and drawable; a type with no line here gets only the fallback
		// resources from both lookups.
		icons.add(new IconEntry(R.string.icon_undefined, DeviceType.UNDEFINED, R.drawable.ic_undefined));
		icons.add(new IconEntry(R.string.icon_generic, DeviceType.GENERIC, R.drawable.ic_generic));
		icons.add(new IconEntry(R.string.icon_iphone, DeviceType.IPHONE, R.drawable.ic_iphone));
		icons.add(new IconEntry(R.string.icon_ipad, DeviceType.IPAD, R.drawable.ic_ipad));
		icons.add(new IconEntry(R.string.icon_tablet, DeviceType.TABLET, R.drawable.ic_tablet));
		icons.add(new IconEntry(R.string.icon_ipod, DeviceType.IPOD, R.drawable.ic_ipod));
		icons.add(new IconEntry(R.string.icon_android_phone, DeviceType.ANDROID_PHONE, R.drawable.ic_android_phone));
		icons.add(new IconEntry(R.string.icon_ereader, DeviceType.EREADER, R.drawable.ic_ereader));
		icons.add(new IconEntry(R.string.icon_watch, DeviceType.WATCH, R.drawable.ic_watch));
		icons.add(new IconEntry(R.string.icon_wearable, DeviceType.WEARABLE, R.drawable.ic_wearable));
		icons.add(new IconEntry(R.string.icon_television, DeviceType.TELEVISION, R.drawable.ic_television));
		icons.add(new IconEntry(R.string.icon_media_player, DeviceType.MEDIA_PLAYER, R.drawable.ic_media_player));
		icons.add(new IconEntry(R.string.icon_disc_player, DeviceType.DISC_PLAYER, R.drawable.ic_disc_player));
		icons.add(new IconEntry(R.string.icon_sound_system, DeviceType.SOUND_SYSTEM, R.drawable.ic_sound_system));
		icons.add(new IconEntry(R.string.icon_stb, DeviceType.STB, R.drawable.ic_stb));
		icons.add(new IconEntry(R.string.icon_satellite, DeviceType.SATELLITE, R.drawable.ic_satellite));
		icons.add(new IconEntry(R.string.icon_streaming_dongle, DeviceType.STREAMING_DONGLE, R.drawable.ic_streaming_dongle));
		icons.add(new IconEntry(R.string.icon_game_console, DeviceType.GAME_CONSOLE, R.drawable.ic_game_console));
		icons.add(new IconEntry(R.string.icon_photo_camera, DeviceType.PHOTO_CAMERA, R.drawable.ic_photo_camera));
		icons.add(new IconEntry(R.string.icon_video_camera, DeviceType.VIDEO_CAMERA, R.drawable.ic_video_camera));
		icons.add(new IconEntry(R.string.icon_music, DeviceType.MUSIC, R.drawable.ic_music));
		icons.add(new IconEntry(R.string.icon_apple_tv, DeviceType.APPLE_TV, R.drawable.ic_appletv));
		icons.add(new IconEntry(R.string.icon_computer, DeviceType.COMPUTER, R.drawable.ic_computer));
		icons.add(new IconEntry(R.string.icon_desktop, DeviceType.DESKTOP, R.drawable.ic_desktop));
		icons.add(new IconEntry(R.string.icon_laptop, DeviceType.LAPTOP, R.drawable.ic_laptop));
		icons.add(new IconEntry(R.string.icon_macbook, DeviceType.MACBOOK, R.drawable.ic_macbook));
		icons.add(new IconEntry(R.string.icon_chromebook, DeviceType.CHROMEBOOK, R.drawable.ic_chromebook));
		icons.add(new IconEntry(R.string.icon_windows_pc, DeviceType.WINDOWS_PC, R.drawable.ic_windows));
		icons.add(new IconEntry(R.string.icon_linux_pc, DeviceType.LINUX_PC, R.drawable.ic_linux));
		icons.add(new IconEntry(R.string.icon_apple_device, DeviceType.APPLE_DEVICE, R.drawable.ic_apple));
		icons.add(new IconEntry(R.string.icon_printer, DeviceType.PRINTER, R.drawable.ic_printer));
		icons.add(new IconEntry(R.string.icon_scanner, DeviceType.SCANNER, R.drawable.ic_scanner));
		icons.add(new IconEntry(R.string.icon_fax, DeviceType.FAX, R.drawable.ic_fax));
		icons.add(new IconEntry(R.string.icon_loudspeaker, DeviceType.LOUDSPEAKER, R.drawable.ic_loudspeaker));
		icons.add(new IconEntry(R.string.icon_microphone, DeviceType.MICROPHONE, R.drawable.ic_microphone));
		icons.add(new IconEntry(R.string.icon_scale, DeviceType.SCALE, R.drawable.ic_scale));
		icons.add(new IconEntry(R.string.icon_toy, DeviceType.TOY, R.drawable.ic_toy));
		icons.add(new IconEntry(R.string.icon_robot, DeviceType.ROBOT, R.drawable.ic_robot));
		icons.add(new IconEntry(R.string.icon_projector, DeviceType.PROJECTOR, R.drawable.ic_projector));
		icons.add(new IconEntry(R.string.icon_remote_control, DeviceType.REMOTE_CONTROL, R.drawable.ic_remote_control));
		icons.add(new IconEntry(R.string.icon_health_monitor, DeviceType.HEALTH_MONITOR, R.drawable.ic_health_monitor));
		icons.add(new IconEntry(R.string.icon_baby_monitor, DeviceType.BABY_MONITOR, R.drawable.ic_baby_monitor));
		icons.add(new IconEntry(R.string.icon_pet_monitor, DeviceType.PET_MONITOR, R.drawable.ic_pet_monitor));
		icons.add(new IconEntry(R.string.icon_radio, DeviceType.RADIO, R.drawable.ic_radio));
		icons.add(new IconEntry(R.string.icon_wifi, DeviceType.WIFI, R.drawable.ic_wifi));
		icons.add(new IconEntry(R.string.icon_wifi_extender, DeviceType.WIFI_EXTENDER, R.drawable.ic_wifi_extender));
		icons.add(new IconEntry(R.string.icon_switch, DeviceType.SWITCH, R.drawable.ic_switch));
		icons.add(new IconEntry(R.string.icon_router, DeviceType.ROUTER, R.drawable.ic_router));
		icons.add(new IconEntry(R.string.icon_gateway, DeviceType.GATEWAY, R.drawable.ic_gateway));
		icons.add(new IconEntry(R.string.icon_poe_plug, DeviceType.POE_PLUG, R.drawable.ic_poe_plug));
		icons.add(new IconEntry(R.string.icon_modem, DeviceType.MODEM, R.drawable.ic_modem));
		icons.add(new IconEntry(R.string.icon_small_cell, DeviceType.SMALL_CELL, R.drawable.ic_small_cell));
		icons.add(new IconEntry(R.string.icon_nas_storage, DeviceType.NAS_STORAGE, R.drawable.ic_nas_storage));
		icons.add(new IconEntry(R.string.icon_virtual_machine, DeviceType.VIRTUAL_MACHINE, R.drawable.ic_virtual_machine));
		icons.add(new IconEntry(R.string.icon_media_server, DeviceType.MEDIA_SERVER, R.drawable.ic_media_server));
		icons.add(new IconEntry(R.string.icon_thermostat, DeviceType.THERMOSTAT, R.drawable.ic_thermostat));
		icons.add(new IconEntry(R.string.icon_garage, DeviceType.GARAGE, R.drawable.ic_garage));
		icons.add(new IconEntry(R.string.icon_heating, DeviceType.HEATING, R.drawable.ic_heating));
		icons.add(new IconEntry(R.string.icon_light, DeviceType.LIGHT, R.drawable.ic_light));
		icons.add(new IconEntry(R.string.icon_air_conditioner, DeviceType.AIR_CONDITIONER, R.drawable.ic_air_conditioner));
		icons.add(new IconEntry(R.string.icon_solar_panel, DeviceType.SOLAR_PANEL, R.drawable.ic_solar_panel));
		icons.add(new IconEntry(R.string.icon_bell, DeviceType.BELL, R.drawable.ic_bell));
		icons.add(new IconEntry(R.string.icon_key_lock, DeviceType.KEY_LOCK, R.drawable.ic_key_lock));
		icons.add(new IconEntry(R.string.icon_smart_home, DeviceType.SMART_HOME, R.drawable.ic_smart_home));
		icons.add(new IconEntry(R.string.icon_control_panel, DeviceType.CONTROL_PANEL, R.drawable.ic_control_panel));
		icons.add(new IconEntry(R.string.icon_smart_plug, DeviceType.SMART_PLUG, R.drawable.ic_smart_plug));
		icons.add(new IconEntry(R.string.icon_surveillance_camera, DeviceType.SURVEILLANCE_CAMERA, R.drawable.ic_surveillance_camera));
		icons.add(new IconEntry(R.string.icon_alarm, DeviceType.ALARM, R.drawable.ic_alarm));
		icons.add(new IconEntry(R.string.icon_motion_detector, DeviceType.MOTION_DETECTOR, R.drawable.ic_motion_detector));
		icons.add(new IconEntry(R.string.icon_rfid, DeviceType.RFID, R.drawable.ic_rfid));
		icons.add(new IconEntry(R.string.icon_smoke, DeviceType.SMOKE, R.drawable.ic_smoke));
		icons.add(new IconEntry(R.string.icon_humidity, DeviceType.HUMIDITY, R.drawable.ic_humidity));
		icons.add(new IconEntry(R.string.icon_pressure, DeviceType.PRESSURE, R.drawable.ic_pressure));
		icons.add(new IconEntry(R.string.icon_volume, DeviceType.VOLUME, R.drawable.ic_volume));
		icons.add(new IconEntry(R.string.icon_sensor, DeviceType.SENSOR, R.drawable.ic_sensor));
		icons.add(new IconEntry(R.string.icon_arduino, DeviceType.ARDUINO, R.drawable.ic_arduino));
		icons.add(new IconEntry(R.string.icon_raspberry, DeviceType.RASPBERRY, R.drawable.ic_raspberry));
		icons.add(new IconEntry(R.string.icon_circuit_card, DeviceType.CIRCUIT_CARD, R.drawable.ic_circuit_card));
		icons.add(new IconEntry(R.string.icon_pos, DeviceType.POS, R.drawable.ic_pos));
	}

	/**
	 * Returns the label of the first entry whose type equals the argument, scanning from index 0.
	 * For example, ROUTER is the 48th entry (index 47), so its lookup makes 48 comparisons before
	 * returning R.string.icon_router. A null argument matches nothing, since equals(null) is false
	 * by the Object contract, and it yields R.string.icon_undefined.
	 */
	public static int getIconLabel(DeviceType type)
	{
		// Declared outside the loop so its final value shows the outcome: below size means the
		// loop broke on a match, and equal to size means it ran off the end.
		int i;
		for(i = 0; i < DeviceIcons.icons.size(); ++i)
			if(DeviceIcons.getTypeAt(i).equals(type))
				break;
		// The fallback is the same string as the UNDEFINED entry's label, so an unknown type and
		// UNDEFINED show the same text.
		if(i < DeviceIcons.icons.size())
			return DeviceIcons.icons.get(i).getLabelRes();
		else
			return R.string.icon_undefined;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size minus 1. Its only caller
	 * stays in range through the loop bound.
	 */
	private static DeviceType getTypeAt(int index)
	{
		return DeviceIcons.icons.get(index).getType();
	}

	/**
	 * Built once from icons for constant-time icon lookup. If two entries shared a type, put would
	 * keep the later icon, whereas getIconLabel keeps the earlier label.
	 */
	private static Map<DeviceType,Integer> typeIcons;
	static {
		// This block must stay below the one that fills icons. Moved above it, the loop would copy
		// an empty list and every getIconRes call would return ic_generic.
		typeIcons = new HashMap<DeviceType,Integer>();
		for(IconEntry entry : icons)
			DeviceIcons.typeIcons.put(entry.getType(), entry.getIconRes());
	}

	/**
	 * Returns the drawable id stored for the type, or R.drawable.ic_generic when the map holds
	 * nothing for it, which includes a null argument. UNDEFINED still gets ic_undefined because it
	 * has its own entry; only types absent from the table get the generic icon.
	 */
	public static int getIconRes(DeviceType type)
	{
		Integer iconRes = DeviceIcons.typeIcons.get(type);
		// HashMap.get returns null both for an absent key and for a key mapped to null. The static
		// block stores only boxed ints, so null here means absent.
		if(iconRes == null)
			return R.drawable.ic_generic;
		// Unboxing cannot throw here, because the null case has already returned.
		return iconRes;
	}
}
