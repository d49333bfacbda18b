/*
 *
 *  SplineInterpolator - spline interpolation routines
 *
 */

public class SplineInterpolator {

  public double tangentIn;
  public double tangentOut;
  public double[] hermiteBasis = new double[4];

  /////////////////////////////////////////////////////////////////////////////
  //
  //  warpTime  - warps normalized time according to bias and gain for TCB
  //

  private final double warpTime ( double time, double bias, double gain )
  {
    double ratio = (bias + gain);
    double k, w, warped;

    // A zero sum leaves time unwarped; with both at zero the divisions below would be by zero.
    if ( ratio == 0.0 ) return time;

    // If they sum past 1 they are rescaled to sum to 1, which removes the linear middle span; 0.6
    // and 0.6 become 0.5 and 0.5.
    if ( ratio > 1.0 )
    {
      bias = bias / ratio;
      gain = gain / ratio;
    }

    // k makes the pieces meet and end at 1: with bias and gain 0.25, k is 0.667 and both the
    // ease-in and the linear piece give 0.1667 at time 0.25.
    k = 1.0 / (2.0 - bias - gain);

    // Quadratic ease-in below bias, a straight line in the middle up to and including 1 - gain,
    // and quadratic ease-out above it.
    if ( time < bias )
    {
      w = k / bias;
      warped = w * time * time;
    }
    else if ( time <= (1.0 - gain) )
    {
      warped = k * (2.0 * time - bias);
    }
    else
    {
      w = 1.0 - time;
      warped = 1.0 - k / gain * w * w;
    }

    return warped;
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  //  setTangent  - use weights to calculate in/out tangents for TCB
  //

  public final void setTangent ( double controlA,
                                 double controlB,
                                 double controlC,
                                 double w00, double w01,
                                 double w10, double w11 )
  {
    // Results are left in tangentIn and tangentOut rather than returned, so each axis must copy
    // them out before the next call overwrites them.
    double deltaA = controlB - controlA;
    double deltaB = controlC - controlB;

    tangentIn  = w00 * deltaA + w01 * deltaB;
    tangentOut = w10 * deltaA + w11 * deltaB;
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  //  computeTangent  - calculates the control weights for TCB tangent eqns
  //

  public final void computeTangent ( Key node0,
                                     Key node1,
                                     Key node2 )
  {
    double weight0, weight1;
    double param, biasIn, biasOut;
    double w00, w01, w10, w11;
    double dt, dt0, dt1;
    double tanInAdj, tanOutAdj;

    // Set time interval at keyframe k

    dt0 = node1.frame - node0.frame;
    dt1 = node2.frame - node1.frame;
    dt = 0.5 * (node2.frame - node0.frame);
    // dt is half the two-segment span, so the two ratios always sum to 2; keys at 0, 1 and 3 give
    // dt 1.5, tanInAdj 0.667 and tanOutAdj 1.333.
    tanInAdj = dt0 / dt;
    tanOutAdj = dt1 / dt;

    // Adjust interval ratios

    param = Math.abs(node1.continuity);
    // Blends each ratio toward 1 by |continuity|: 1 ignores key spacing and 0 keeps it; with
    // continuity 0.5, a ratio of 0.667 becomes 0.833.
    tanInAdj = tanInAdj + param - param * tanInAdj;
    tanOutAdj = tanOutAdj + param - param * tanOutAdj;

    // Compute the weight factors

    param = 1.0 - node1.continuity;

    weight0 = 1.0 - node1.tension;

    weight0 = 0.5 * weight0;
    weight1 = 2.0 - param;
    biasIn = 1.0 - node1.bias;
    biasOut = 2.0 - biasIn;

    // Set the four control weights

    w00 = weight0 * param * biasOut * tanInAdj;
    w01 = weight0 * weight1 * biasIn * tanInAdj;
    w10 = weight0 * weight1 * biasOut * tanOutAdj;
    w11 = weight0 * param * biasIn * tanOutAdj;

    // Set the tangents for each axis

    setTangent ( node0.position.coordX,
                 node1.position.coordX,
                 node2.position.coordX,
                 w00, w01, w10, w11 );

    // The outgoing tangent goes into tangentOut and the incoming one into tangentIn; evaluate
    // reads nodes[k].tangentOut as a segment's start tangent and nodes[k + 1].tangentIn as its
    // end tangent.
    node1.tangentOut.coordX = tangentOut;
    node1.tangentIn.coordX = tangentIn;

    setTangent ( node0.position.coordY,
                 node1.position.coordY,
                 node2.position.coordY,
                 w00, w01, w10, w11 );

    node1.tangentOut.coordY = tangentOut;
    node1.tangentIn.coordY = tangentIn;

    setTangent ( node0.position.coordZ,
                 node1.position.coordZ,
                 node2.position.coordZ,
                 w00, w01, w10, w11 );

    node1.tangentOut.coordZ = tangentOut;
    node1.tangentIn.coordZ = tangentIn;
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  //  computeStartTangent  - calculates the TCB weights for the start segment
  //

  public final void computeStartTangent ( Key node0,
                                          Key node1,
                                          Key node2 )
  {
    double totalTime, firstTime;
    double dxab, dyab, dzab;
    double dxac, dyac, dzac;

		// Set time intervals

    totalTime = (node2.frame - node0.frame);
    firstTime = (node1.frame - node0.frame);

		// Calculate x tangent at key frame 0

    dxab = (node2.position.coordX - node0.position.coordX);
    dxac = (node1.position.coordX - node0.position.coordX);

    // Only node0.tangentOut is written. Positions 0, 1, 2 at times 0, 1, 2 give 1, the chord per
    // segment; tension 1 flattens it to 0. totalTime must not be 0.
    node0.tangentOut.coordX = (1.0 - node0.tension) *
            (dxab * (0.25 - firstTime / (2.0 * totalTime))
                    + (dxac - dxab / 2.0) * 3.0 / 2.0 + dxab / 2.0);

		// Calculate y tangent at key frame 0

    dyab = (node2.position.coordY - node0.position.coordY);
    dyac = (node1.position.coordY - node0.position.coordY);

    node0.tangentOut.coordY = (1.0 - node0.tension) *
            (dyab * (0.25 - firstTime / (2.0 * totalTime))
                    + (dyac - dyab / 2.0) * 3.0 / 2.0 + dyab / 2.0);

		// Calculate z tangent at key frame 0

    dzab = (node2.position.coordZ - node0.position.coordZ);
    dzac = (node1.position.coordZ - node0.position.coordZ);

    node0.tangentOut.coordZ = (1.0 - node0.tension) *
            (dzab * (0.25 - firstTime / (2.0 * totalTime))
                    + (dzac - dzab / 2.0) * 3.0 / 2.0 + dzab / 2.0);
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  //  computeEndTangent  - calculates the TCB weights for the end segment
  //

  public final void computeEndTangent ( Key node0,
                                        Key node1,
                                        Key node2 )
  {
    double totalTime, lastTime;
    double dxba, dyba, dzba;
    double dxbc, dybc, dzbc;


		// Set time intervals

    totalTime = (node2.frame - node0.frame);
    lastTime = (node2.frame - node1.frame);

		// Calculate x tangent at key frame n - 1

    dxba = (node2.position.coordX - node0.position.coordX);
    dxbc = (node2.position.coordX - node1.position.coordX);

    // Writes node2.tangentIn, the incoming tangent of the last key, mirroring computeStartTangent.
    node2.tangentIn.coordX = (1.0 - node2.tension) *
            (dxba * (0.25 - lastTime / (2.0 * totalTime))
                    + (dxbc - dxba / 2.0) * 3.0 / 2.0 + dxba / 2.0);

		// Calculate y tangent at key frame n - 1

    dyba = (node2.position.coordY - node0.position.coordY);
    dybc = (node2.position.coordY - node1.position.coordY);

    node2.tangentIn.coordY = (1.0 - node2.tension) *
            (dyba * (0.25 - lastTime / (2.0 * totalTime))
                    + (dybc - dyba / 2.0) * 3.0 / 2.0 + dyba / 2.0);

		// Calculate z tangent at key frame n - 1

    dzba = (node2.position.coordZ - node0.position.coordZ);
    dzbc = (node2.position.coordZ - node1.position.coordZ);

    node2.tangentIn.coordZ = (1.0 - node2.tension) *
            (dzba * (0.25 - lastTime / (2.0 * totalTime))
                    + (dzbc - dzba / 2.0) * 3.0 / 2.0 + dzba / 2.0);
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  //  evaluate - calculate interpolated value at specified time
  //

  public final void evaluate ( Key[] nodes,
                               int            keyCount,
                               double         time,
                               Vector3        coord )
  {
    double dt;
    double tt, ttt;
    int    k;

    // With no keys, coord is left unchanged.
    if ( keyCount == 0 )
    {
      return;
    }

    else if ( keyCount == 1 )
    {
      coord.coordX = nodes[0].position.coordX;
      coord.coordY = nodes[0].position.coordY;
      coord.coordZ = nodes[0].position.coordZ;
      return;
    }

		// Linear interpolation for two key vertices

    else if ( keyCount == 2 )
    {
      dt = nodes[1].frame - nodes[0].frame;

      // The fraction is measured from the first key, so its time yields nodes[0] and dt later
      // yields nodes[1].
      coord.coordX = nodes[0].position.coordX +
              (nodes[1].position.coordX - nodes[0].position.coordX) *
                      ((time - nodes[0].frame) / dt);

      coord.coordY = nodes[0].position.coordY +
              (nodes[1].position.coordY - nodes[0].position.coordY) *
                      ((time - nodes[0].frame) / dt);

      coord.coordZ = nodes[0].position.coordZ +
              (nodes[1].position.coordZ - nodes[0].position.coordZ) *
                      ((time - nodes[0].frame) / dt);

      return;
    }

		// Spline interpolation for at least three keys

    if ( keyCount > 2 )
      for ( k = 1; k < (keyCount - 1); ++k )
      {
        computeTangent ( nodes[k - 1], nodes[k], nodes[k + 1] );
      }

    // The loop above sets only interior keys, so the first key's outgoing tangent and the last
    // key's incoming tangent come from these two calls.
    computeStartTangent ( nodes[0], nodes[1], nodes[2] );
    computeEndTangent ( nodes[keyCount - 3], nodes[keyCount - 2], nodes[keyCount - 1] );

		// Find two closest bounding keys

    for ( k = 0; k < (keyCount - 1); ++k )
    {
      if ( (time >= nodes[k].frame) && (time <= nodes[k + 1].frame) )
      {
        break;
      }
    }

    // When no pair brackets time, the loop ends with k at keyCount - 1 and the last segment is
    // used.
    if ( k == (keyCount - 1) ) k = keyCount - 2;

    dt = nodes[k + 1].frame - nodes[k].frame;
    // Makes time local to the segment: keys at 2 and 6 with time 3 give 0.25.
    time = (time - nodes[k].frame) / dt;
    // Easing uses easeFrom of the segment's first key and easeTo of its second key.
    time = warpTime ( time, nodes[k].easeFrom, nodes[k + 1].easeTo );

		// Calculate four Hermite basis fns

    tt = time * time;
    ttt = tt * time;

    // At time 0.5 the four weights are 0.5, 0.5, 0.125 and -0.125; only the first is 1 at time 0
    // and only the second is 1 at time 1.
    hermiteBasis[0] = 2.0 * ttt - 3.0 * tt + 1.0;
    hermiteBasis[1] = -2.0 * ttt + 3.0 * tt;
    hermiteBasis[2] = ttt - 2.0 * tt + time;
    hermiteBasis[3] = ttt - tt;

		// Evaluate interpolated point

    coord.coordX = (hermiteBasis[0] * nodes[k].position.coordX) +
                   (hermiteBasis[1] * nodes[k + 1].position.coordX) +
                   (hermiteBasis[2] * nodes[k].tangentOut.coordX) +
                   (hermiteBasis[3] * nodes[k + 1].tangentIn.coordX);

    coord.coordY = (hermiteBasis[0] * nodes[k].position.coordY) +
                   (hermiteBasis[1] * nodes[k + 1].position.coordY) +
                   (hermiteBasis[2] * nodes[k].tangentOut.coordY) +
                   (hermiteBasis[3] * nodes[k + 1].tangentIn.coordY);

    coord.coordZ = (hermiteBasis[0] * nodes[k].position.coordZ) +
                   (hermiteBasis[1] * nodes[k + 1].position.coordZ) +
                   (hermiteBasis[2] * nodes[k].tangentOut.coordZ) +
                   (hermiteBasis[3] * nodes[k + 1].tangentIn.coordZ);
  }

}
