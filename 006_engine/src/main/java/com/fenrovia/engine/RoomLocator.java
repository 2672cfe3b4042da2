/*
 * Chooses which floor of a BuildingMap the device is on from smoothed beacon readings. locate
 * first requires readings of the building's beacons above minRssi, then returns any selected floor
 * directly. Otherwise it counts matches per floor, scores the floors pairwise with
 * pickBetterCandidate, and sorts them. A decaying confidence on the shared lastResult keeps the
 * previous floor until that confidence is not above 0.2. Static state such as lastLocateMs,
 * lastResult and statusText carries across calls, so results depend on how often locate is called,
 * and statusText holds a readable summary of the last run.
 */
package com.fenrovia.engine;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class RoomLocator {
    static TextView statusView = null;
    /**
     * Rebuilt on every locate call: a fixed "not in building" text, or a per-floor breakdown when
     * floors are scored.
     */
    static String statusText;
    static Activity activity = null;
    /**
     * Number of readings of building beacons above minRssi needed before any floor is chosen.
     */
    private static int minInRange = 1;
    private static int minRssi = -95;
    /**
     * Lowest rung of the point ladder in pickBetterCandidate; readings below it score nothing.
     */
    private static int floorRssi = -100;
    private static int minMatches = 1;
    /**
     * Confidence falls by one whole unit per 5000 ms between calls.
     */
    private static int decayMs = 5000;
    /**
     * Updated on every call, early returns included, so elapsed always covers the gap since the
     * previous call.
     */
    private static long lastLocateMs = 0L;
    /**
     * Kept across calls; its confidence is adjusted in place, and the same object is returned
     * while it stays above 0.2.
     */
    private static LocationResult lastResult = null;

    static RoomLocator.LocationResult locate(BuildingMap building, List<BeaconState> readings) {
        long elapsed = System.currentTimeMillis() - lastLocateMs;
        lastLocateMs = System.currentTimeMillis();
        statusText = "NOT IN THIS BUILDING";
        int inRange = 0;

        // Stops at the first reading that puts inRange at minInRange; with the value 1, one
        // qualifying reading is enough. The search assumes building.beacons is sorted by
        // Beacon.BeaconComparator.
        for(BeaconState reading : readings) {
            int index = Collections.binarySearch(building.beacons, reading.beacon, new Beacon.BeaconComparator());
            if(index < 0) {
                continue;
            }

            // Both the map's maxSignal for the beacon and the current smoothed reading must exceed
            // -95.
            if(((Beacon)building.beacons.get(index)).maxSignal > (double)minRssi && reading.getSmoothed() > (double)minRssi) {
                ++inRange;
            }

            if(inRange >= minInRange) {
                break;
            }
        }

        boolean inBuilding = inRange >= minInRange;
        if(!inBuilding) {
            Log.i("Not in this building", Boolean.toString(inBuilding));
            return new LocationResult(0, null, 0.0F, false);
        }

        // A selected floor bypasses scoring. rank is its position in building.floors; for example,
        // the third floor gives 2.
        if(building.getSelectedFloor() != null) {
            int rank = 0;
            Iterator floorIterator = building.floors.iterator();

            // next() is called inside the condition, so counting stops on the selected floor; if
            // the floor is not in the list, rank ends at the list size.
            while(floorIterator.hasNext() && (FloorMap)floorIterator.next() != building.getSelectedFloor()) {
                ++rank;
            }

            return new LocationResult(rank, building.getSelectedFloor(), 0.0F, true);
        }

        List<Candidate> candidates = new ArrayList<>();
        int floorIndex = 0;
        for(FloorMap floor : (ArrayList<FloorMap>)building.floors) {
            int matches = 0;
            for(BeaconState reading : readings) {
                int beaconIndex;
                // A reading counts toward a floor when its smoothed value is not below -95, the
                // floor lists the beacon, and the floor's maxSignal for it exceeds -95.
                if(!(reading.getSmoothed() < (double)minRssi)
                        && (beaconIndex = Collections.binarySearch(floor.beacons, reading.beacon, new Beacon.BeaconComparator())) >= 0
                        && ((Beacon)floor.beacons.get(beaconIndex)).maxSignal > (double)minRssi) {
                    ++matches;
                }
            }

            // index records the floor's position in building.floors and is reported as the
            // result's rank.
            Candidate candidate = new Candidate(floorIndex, floor);
            candidate.matchCount = matches;
            candidates.add(candidate);
            ++floorIndex;
        }

        if(candidates.isEmpty()) {
            return new LocationResult(0, null, 0.0F, false);
        }

        // Compare candidates pairwise, carrying the winner forward
        int compared = 0;
        // The loop runs size minus 1 times, setting the best so far against candidates 1 to n-1.
        // Each call rewrites both scores, so a candidate's final score reflects its last
        // comparison only.
        Candidate best = candidates.get(0);
        for(Candidate ignored : candidates) {
            if(compared == candidates.size() - 1) {
                break;
            }
            ++compared;
            best = pickBetterCandidate(best, candidates.get(compared), readings);
        }

        double bestScore = best.score;
        double runnerUpScore = 0.0D;
        statusText = "LEVEL2 MATCHED\r\n";

        for(int i = 0; i < candidates.size(); ++i) {
            // The runner-up is the highest score among candidates on a different FloorMap than the
            // best.
            if(candidates.get(i).score > runnerUpScore && best.room != candidates.get(i).room) {
                runnerUpScore = candidates.get(i).score;
            }

            // For example, floor 3 with 4 matches and score 0.666 adds the line "F03 mc:4
            // score:0.67".
            statusText = statusText + floorName(candidates.get(i).room.floorNumber) + " mc:" + Integer.toString(candidates.get(i).matchCount) + " score:" + Double.toString((double)Math.round(candidates.get(i).score * 100.0D) / 100.0D) + "\r\n";
        }

        statusText = statusText + "Difference:" + Double.toString((double)Math.round((bestScore - runnerUpScore) * 100.0D) / 100.0D) + "\r\n";
        // After sorting, position 0 holds the highest score, with ties broken by the higher match
        // count.
        Collections.sort(candidates, new RoomLocator.CandidateComparator());
        if(lastResult != null) {
            // The summary shows the choice from the previous call, before this call updates it.
            statusText = statusText + "Choose:" + floorName(lastResult.room.floorNumber) + "\r\n";
            statusText = statusText + "possiblity:" + Float.toString((float)Math.round(lastResult.confidence * 100.0F) / 100.0F);
        }

        if(candidates.size() == 0) {
            return new LocationResult(0, null, 0.0F, false);
        } else if(candidates.size() == 1) {
            // With minMatches of 1, a lone floor is accepted only if it has at least 2 matches or
            // an empty wifiAps list.
            if(candidates.get(0).matchCount > minMatches || candidates.get(0).room.wifiAps.size() < minMatches) {
                // The load runs with a null handler; an exception is printed and the floor is
                // returned anyway.
                if(!candidates.get(0).room.isLoaded()) {
                    try {
                        candidates.get(0).room.loadAsync((Handler)null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                lastResult = new LocationResult(candidates.get(0).index, candidates.get(0).room, 1.0F, true);
                lastResult.confidence = 1.0F;
                return lastResult;
            } else {
                return new LocationResult(0, null, 0.0F, false);
            }
        } else {
            if(!candidates.get(0).room.isLoaded()) {
                try {
                    candidates.get(0).room.loadAsync((Handler)null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(lastResult == null) {
                // A first choice starts at full confidence; strength carries the match count here
                // but 1.0 for a lone floor.
                lastResult = new LocationResult(candidates.get(0).index, candidates.get(0).room, (float)candidates.get(0).matchCount, true);
                lastResult.confidence = 1.0F;
                return lastResult;
            } else {
                // Confidence in the previous choice decays over time unless supported by the new readings
                lastResult.confidence -= (float)elapsed / (float)decayMs;
                for(Candidate ignored : candidates) {
                }

                if(candidates.get(0).matchCount - candidates.get(1).matchCount <= 0) {
                    // For example, with 1000 ms elapsed the decay is 0.2, a tie between the top
                    // two match counts gives back 0.12, and a top candidate that is still the
                    // previous floor adds 0.4. The previous choice therefore gains confidence
                    // while it stays on top and, starting from 1.0, falls to about 0.2 after
                    // roughly four seconds of losing with a clear lead.
                    lastResult.confidence += 0.6 * (float)elapsed / decayMs;
                }

                if(candidates.get(0).room == lastResult.room) {
                    lastResult.confidence += 2.0F * (float)elapsed / (float)decayMs;
                }

                if(lastResult.confidence > 1.0F) {
                    lastResult.confidence = 1.0F;
                }

                // The held result keeps its earlier room even when another floor now sorts first.
                if((double)lastResult.confidence > 0.2D) {
                    return lastResult;
                } else {
                    Collections.sort(candidates, new RoomLocator.CandidateComparator());
                    // The switch goes to the top candidate with confidence reset to 1.0.
                    lastResult = new LocationResult(candidates.get(0).index, candidates.get(0).room, (float)candidates.get(0).matchCount, true);
                    lastResult.confidence = 1.0F;
                    return lastResult;
                }
            }
        }
    }

    /**
     * For each reading of at least -100, the method walks the thresholds -50, -55 and so on down
     * to -100. At each threshold the reading reaches, a floor earns a point if it lists the beacon
     * with maxSignal at or above that threshold, and the only floor of the two that qualifies
     * earns one more. For example, a reading of -62 reaches 8 thresholds; a floor with maxSignal
     * -70 qualifies at 7 of them, and if the other floor lacks the beacon it scores 14 to 0.
     */
    private static RoomLocator.Candidate pickBetterCandidate(RoomLocator.Candidate first, RoomLocator.Candidate second, List<BeaconState> readings) {
        int firstPoints = 0;
        int secondPoints = 0;

        for(BeaconState reading : readings) {
            if(reading.getSmoothed() < (double)floorRssi) {
                continue;
            }

            int firstIndex = Collections.binarySearch(first.room.beacons, reading.beacon, new Beacon.BeaconComparator());
            int secondIndex = Collections.binarySearch(second.room.beacons, reading.beacon, new Beacon.BeaconComparator());

            // Award points at each signal threshold the reading reaches
            for(int step = 50; step >= 0; step -= 5) {
                if(reading.getSmoothed() < (double)(floorRssi + step)) {
                    continue;
                }

                int firstHit = firstIndex;
                int secondHit = secondIndex;
                if(firstIndex >= 0) {
                    if(((Beacon)first.room.beacons.get(firstIndex)).maxSignal < (double)(floorRssi + step)) {
                        firstHit = -1;
                    } else {
                        ++firstPoints;
                    }
                }

                if(secondIndex >= 0) {
                    if(((Beacon)second.room.beacons.get(secondIndex)).maxSignal < (double)(floorRssi + step)) {
                        secondHit = -1;
                    } else {
                        ++secondPoints;
                    }
                }

                // This branch runs only when exactly one hit is negative, and firstHit > secondHit
                // picks the non-negative one.
                if((firstHit < 0 || secondHit < 0) && (firstHit >= 0 || secondHit >= 0)) {
                    if(firstHit > secondHit) {
                        ++firstPoints;
                    } else {
                        ++secondPoints;
                    }
                }
            }
        }

        int firstMatches = first.matchCount;
        int secondMatches = second.matchCount;
        // A floor with no matches from locate cannot score, so it can win only a tie, which goes
        // to first.
        if(firstMatches == 0) {
            firstPoints = 0;
        }

        if(secondMatches == 0) {
            secondPoints = 0;
        }

        // Points are divided by the number of all readings, including those below -100.
        first.score = (double)firstPoints / readings.size();
        second.score = (double)secondPoints / readings.size();
        return firstPoints < secondPoints ? second : first;
    }

    /**
     * Examples: -12 gives "B12", -3 gives "B03", 0 gives "Lobby", 7 gives "F07" and 12 gives
     * "F12"; every int falls into one of the branches.
     */
    private static String floorName(int floorNumber) {
        String name = null;
        if(floorNumber <= -10) {
            name = "B" + Integer.toString(-floorNumber);
        } else if(floorNumber > -10 && floorNumber < 0) {
            name = "B0" + Integer.toString(-floorNumber);
        } else if(floorNumber == 0) {
            name = "Lobby";
        } else if(floorNumber < 10 && floorNumber > 0) {
            name = "F0" + Integer.toString(floorNumber);
        } else if(floorNumber >= 10) {
            name = "F" + Integer.toString(floorNumber);
        }

        return name;
    }

    /**
     * A floor under consideration: matchCount is set in locate and score by pickBetterCandidate.
     */
    static final class Candidate {
        final int index;
        final FloorMap room;
        int matchCount = 0;
        double score = 0.0D;

        Candidate(int index, FloorMap room) {
            this.index = index;
            this.room = room;
        }
    }

    /**
     * Orders by descending score and, on equal scores, by descending matchCount.
     */
    static final class CandidateComparator implements Comparator {
        private CandidateComparator() {
        }

        @Override
        public final int compare(Object left, Object right) {
            RoomLocator.Candidate first = (RoomLocator.Candidate)left;
            RoomLocator.Candidate second = (RoomLocator.Candidate)right;
            if(first.score > second.score) {
                return -1;
            } else {
                // For example, equal scores with match counts 2 and 5 return 3, which places the
                // candidate with 5 first.
                return first.score == second.score ? second.matchCount - first.matchCount : 1;
            }
        }
    }

    /**
     * Result of locate. rank is the floor's position, confidence is adjusted in place on the
     * shared lastResult, and found is false whenever room is null.
     */
    static final class LocationResult {
        final boolean found;
        final FloorMap room;
        private int rank = 0;
        private float strength = 0.0F;
        private FloorMap pendingRoom;
        private float confidence;

        LocationResult(int rank, FloorMap room, float strength, boolean found) {
            this.pendingRoom = null;
            this.confidence = 0.0F;
            this.rank = rank;
            this.room = room;
            this.strength = strength;
            this.found = found;
        }
    }
}
