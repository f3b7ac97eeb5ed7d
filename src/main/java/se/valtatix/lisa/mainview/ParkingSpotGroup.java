/*
 * Wraps one Parkingspot in a titled SWT Group so the spot carries a caption set through setLabel.
 * The composite and the group both use FillLayout, so the spot fills the whole area, and the spot
 * number passes straight through to Parkingspot.
 */
package se.valtatix.lisa.mainview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

import se.valtatix.lisa.Lisa;

public class ParkingSpotGroup extends Composite
{
    final Group  mGroup;
    final Parkingspot mParkingSpot;
    
    ParkingSpotGroup(final Lisa application, Composite parent, int style, int number)
    {
        super(parent, style);
        
        setLayout(new FillLayout());
        
        mGroup = new Group(this, SWT.NONE);
        mGroup.setLayout(new FillLayout());
        
        mParkingSpot = new Parkingspot(application, mGroup, number);
    }
    
    void setLabel(final String label)
    {
        mGroup.setText(label);
    }
    
    public Parkingspot getParkingSpot()
    {
        return mParkingSpot;
    }

}
