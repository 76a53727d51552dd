package eu.lorrelia.fdaq.generate.cropperassistant;

import eu.lorrelia.fdaq.imagejext.Dimensions5D;
import eu.lorrelia.fdaq.imagejext.Position5D;
import eu.lorrelia.fdaq.imagejext.Region5D;

import ij.measure.Calibration;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CropperAssistantProcessorTest {

    private static Region5D region(int x, int y, int c, int z, int t) {
        // Every region is 10 by 10 with one channel, one slice and one frame, so only the position
        // differs between them.
        return new Region5D(new Dimensions5D(10, 10, 1, 1, 1), new Position5D(x, y, c, z, t));
    }

    private static List<String> positions(CropperAssistantProcessor processor) {
        List<String> positions = new ArrayList<>();
        // Each region is listed in forEachRegion order as its position, with " off" added when it
        // is disabled.
        processor.forEachRegion(r -> positions.add(r.getPosition().toString() + (r.isEnabled() ? "" : " off")));
        return positions;
    }

    @Test
    void regionsAreSortedByTheChosenOrder() {
        CropperAssistantProcessor processor = new CropperAssistantProcessor();
        processor.addRegions(new Region5D[] { region(5, 1, 0, 2, 0), region(1, 9, 0, 1, 0), region(3, 5, 0, 1, 1) });
        // By default regions are ordered by T and then by Z: both T 0 regions come before T 1, and
        // Z 1 comes before Z 2.
        assertEquals(List.of("(1, 9, 0, 1, 0)", "(5, 1, 0, 2, 0)", "(3, 5, 0, 1, 1)"), positions(processor));
        // With x first, the order follows x from high to low (5, 3, 1), so the lower case x sorts
        // descending.
        processor.setRegionOrder("xTZCY");
        assertEquals(List.of("(5, 1, 0, 2, 0)", "(3, 5, 0, 1, 1)", "(1, 9, 0, 1, 0)"), positions(processor));
    }

    @Test
    void clusterEnablesTheRegionsReachableStepByStep() {
        CropperAssistantProcessor processor = new CropperAssistantProcessor();
        // a chain 0-10-20 along x, one far away, one in another frame
        processor.addRegions(new Region5D[] { region(0, 0, 0, 0, 0), region(10, 0, 0, 0, 0), region(20, 0, 0, 0, 0),
            region(80, 0, 0, 0, 0), region(10, 0, 0, 0, 1), region(10, 0, 0, 0, 5) });
        processor.setSelectedRegionIndex(0);
        Calibration calibration = new Calibration();
        // Steps of 10 along x fit within the radius of 12, so the chain from the selected region
        // reaches 20. The region at 80 is 60 away and gets disabled.
        processor.cluster(12, -1, -1, calibration, false);
        // the selected region stays enabled; regions of other frames are left as they are
        assertEquals(List.of("(0, 0, 0, 0, 0)", "(10, 0, 0, 0, 0)", "(20, 0, 0, 0, 0)", "(80, 0, 0, 0, 0) off", "(10, 0, 0, 0, 1)",
            "(10, 0, 0, 0, 5)"), positions(processor));
        // in calibrated units: pixels of 2 units are too far apart for a radius of 12
        calibration.pixelWidth = 2;
        processor.cluster(12, 1, -1, calibration, true);
        // Every step is now 2 × 10 = 20 units, which is more than 12, so only the selected region
        // is left.
        assertEquals(1, processor.getNumberOfRegions(false));
        // without a frame interval, a frame is one time unit: frame 1 is within 2 units, frame 5 is not
        calibration.pixelWidth = 1;
        // Frame 1 joins the three regions in frame 0, giving 4; frame 5 and x 80 stay out.
        processor.cluster(12, 2, -1, calibration, true);
        assertEquals(4, processor.getNumberOfRegions(false));
    }

    @Test
    void mergeAveragesAChainOfNearbyRegionsAndKeepsTheOthers() {
        CropperAssistantProcessor processor = new CropperAssistantProcessor();
        processor.addRegions(new Region5D[] { region(0, 0, 0, 0, 0), region(10, 0, 0, 0, 0), region(20, 0, 0, 0, 0),
            region(30, 0, 0, 0, 0), region(100, 0, 0, 0, 0) });
        // The mean of A, B and C is (0 + 10 + 20) / 3 = 10.
        processor.merge(12, 0, 0, new Calibration(), false);
        // B takes A and C into their mean; D, whose only neighbour C is taken, stays
        assertEquals(List.of("(10, 0, 0, 0, 0)", "(30, 0, 0, 0, 0)", "(100, 0, 0, 0, 0)"), positions(processor));

        processor.getRegion(1).setEnabled(false);
        // Index 2 is the region at x 100. Removing the disabled region at index 1 moves it to
        // index 1.
        processor.setSelectedRegionIndex(2);
        processor.removeRegions(r -> !r.isEnabled());
        assertEquals(List.of("(10, 0, 0, 0, 0)", "(100, 0, 0, 0, 0)"), positions(processor));
        // the selected region stays selected at its new index
        assertEquals(1, processor.getSelectedRegionIndex());
    }
}
