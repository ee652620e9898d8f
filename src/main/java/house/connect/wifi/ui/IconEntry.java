package house.connect.wifi.ui;

import house.connect.wifi.device.DeviceType;

/**
 * Holds the label and icon resource ids for one device type. Nothing changes them after
 * construction.
 */
final class IconEntry{
	private int labelRes;
	private DeviceType type;
	private int iconRes;

	IconEntry(int labelRes, DeviceType type, int iconRes)
	{
		this.labelRes = labelRes;
		this.type = type;
		this.iconRes = iconRes;
	}

	final int getLabelRes()
	{
		return this.labelRes;
	}

	public final DeviceType getType()
	{
		return this.type;
	}

	final int getIconRes()
	{
		return this.iconRes;
	}
}
