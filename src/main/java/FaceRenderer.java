/*
 * Draws one triangular Face of a Mesh into an int pixel array. render turns each corner's normal
 * into fixed-point values, and for some shading modes into texture coordinates. clipAndDraw then
 * copies the three view vertices into clipBuffer, clips them against the camera's five frustum
 * planes, projects the resulting polygon to 16.16 screen coordinates and fills it as a fan through
 * drawFace. The unclipped corners are then projected into cornerA..C for drawEdges and, last,
 * drawOutlines. Clip rows, corners, focal lengths, scratchVector and zBuffer are instance fields
 * reused by every call.
 */
import java.applet.Applet;

public class FaceRenderer extends Applet {
   public TriangleRasterizer triangleDrawer;
   public TexturedTriangleRasterizer texturedDrawer;
   /**
    * Depth buffer handed in by the six-argument render; only the quality-1000 fills in drawFace
    * read it.
    */
   public int[] zBuffer;
   /**
    * Two rows of 15 preallocated vertices: each plane pass of clipAndDraw reads one row and writes
    * the other, then the rows swap roles.
    */
   public Vertex[][] clipBuffer;
   /**
    * Scratch vertices that hold the unclipped triangle's projected corners at the end of
    * clipAndDraw; drawEdges draws from them, and drawOutlines tests them and then refills them.
    */
   public Vertex cornerA;
   public Vertex cornerB;
   public Vertex cornerC;
   /**
    * Set from the camera's fieldOfView at the start of each clipAndDraw; drawOutlines projects
    * with the values left from that same call.
    */
   public double focalX;
   public double focalY;
   /**
    * Holds an edge's position delta, then its texture delta, while one intersection point is
    * built.
    */
   public Vector3 scratchVector;

   public FaceRenderer() {
      this.triangleDrawer = new TriangleRasterizer();
      this.texturedDrawer = new TexturedTriangleRasterizer();
      this.clipBuffer = new Vertex[2][15];
      this.scratchVector = new Vector3();
      new Marker();
      this.cornerA = new Vertex();
      this.cornerB = new Vertex();
      this.cornerC = new Vertex();

      // Every slot exists before clipping starts, so copyVertex can write into any of them without
      // allocating.
      for (int column = 0; column < 15; ++column) {
         for (int side = 0; side < 2; ++side) {
            this.clipBuffer[side][column] = new Vertex();
         }
      }
   }

   private final void drawOutlines(int[] pixels, int width, int height, Face face) {
      // Screen limits of a 512x256 view in 16.16 fixed point
      int maxX = 33554432;
      int maxY = 16777216;
      // Nothing is outlined unless all three corners from clipAndDraw lie inside the screen box; a
      // corner at pixel x = 100 holds 100 × 65536 = 6553600 and passes the x test.
      if (!(this.cornerA.posX >= 0.0D && this.cornerB.posX >= 0.0D && this.cornerC.posX >= 0.0D
            && this.cornerA.posY >= 0.0D && this.cornerB.posY >= 0.0D && this.cornerC.posY >= 0.0D
            && this.cornerA.posY <= maxY && this.cornerB.posY <= maxY && this.cornerC.posY <= maxY
            && this.cornerA.posX <= maxX && this.cornerB.posX <= maxX && this.cornerC.posX <= maxX)) {
         return;
      }

      // Corners are reloaded from the view vertices because projectToScreen overwrites position
      // in place; the stored screen values must not be projected a second time.
      if (face.quality == 2000) {
         Mesh source = face.mesh;
         this.cornerA.posX = source.viewVertices[face.vertexA].posX;
         this.cornerA.posY = source.viewVertices[face.vertexA].posY;
         this.cornerA.posZ = source.viewVertices[face.vertexA].posZ;
         this.cornerA.projectToScreen(this.focalX, this.focalY, width / 2, height / 2);
         this.cornerB.posX = source.viewVertices[face.vertexB].posX;
         this.cornerB.posY = source.viewVertices[face.vertexB].posY;
         this.cornerB.posZ = source.viewVertices[face.vertexB].posZ;
         this.cornerB.projectToScreen(this.focalX, this.focalY, width / 2, height / 2);
         this.cornerC.posX = source.viewVertices[face.vertexC].posX;
         this.cornerC.posY = source.viewVertices[face.vertexC].posY;
         this.cornerC.posZ = source.viewVertices[face.vertexC].posZ;
         this.cornerC.projectToScreen(this.focalX, this.focalY, width / 2, height / 2);
         // An edge is drawn only when both of its ends have positive z, since projecting a point
         // at or behind z = 0 flips its sign or divides by zero. The last four arguments are fixed
         // at 0, 0, 511, 255 whatever the width.
         if (face.outlineAB && this.cornerA.posZ > 0.0D && this.cornerB.posZ > 0.0D) {
            this.triangleDrawer.drawThickLine(pixels, width, (int) this.cornerA.posX, (int) this.cornerA.posY, (int) this.cornerB.posX, (int) this.cornerB.posY, source.outlineColor, source.outlineThickness, 0, 0, 511, 255);
         }

         if (face.outlineBC && this.cornerC.posZ > 0.0D && this.cornerB.posZ > 0.0D) {
            this.triangleDrawer.drawThickLine(pixels, width, (int) this.cornerB.posX, (int) this.cornerB.posY, (int) this.cornerC.posX, (int) this.cornerC.posY, source.outlineColor, source.outlineThickness, 0, 0, 511, 255);
         }

         if (face.outlineCA && this.cornerA.posZ > 0.0D && this.cornerC.posZ > 0.0D) {
            this.triangleDrawer.drawThickLine(pixels, width, (int) this.cornerA.posX, (int) this.cornerA.posY, (int) this.cornerC.posX, (int) this.cornerC.posY, source.outlineColor, source.outlineThickness, 0, 0, 511, 255);
         }
      }

   }

   /**
    * Outlines the unclipped triangle in colour edgeColor. edgeAB, edgeBC and edgeCA select edges
    * first–second, second–third and first–third. Style 1000 keeps a 2-pixel margin; style 2000
    * reaches the last pixel row and column.
    */
   private final void drawEdges(int[] pixels, int width, int height, Face face, Vertex first, Vertex second, Vertex third) {
      // Any edgeStyle other than 1000 or 2000 draws no edges.
      if (face.edgeStyle == 1000) {
         if (face.edgeAB) {
            this.triangleDrawer.drawLine(pixels, width, (int) first.posX, (int) first.posY, (int) second.posX, (int) second.posY, face.edgeColor, 2, 2, width - 2, height - 2);
         }

         if (face.edgeBC) {
            this.triangleDrawer.drawLine(pixels, width, (int) second.posX, (int) second.posY, (int) third.posX, (int) third.posY, face.edgeColor, 2, 2, width - 2, height - 2);
         }

         if (face.edgeCA) {
            this.triangleDrawer.drawLine(pixels, width, (int) first.posX, (int) first.posY, (int) third.posX, (int) third.posY, face.edgeColor, 2, 2, width - 2, height - 2);
         }
      }

      if (face.edgeStyle == 2000) {
         if (face.edgeAB) {
            this.triangleDrawer.drawAdditiveLine(pixels, width, (int) first.posX, (int) first.posY, (int) second.posX, (int) second.posY, face.edgeColor, 0, 0, width - 1, height - 1);
         }

         if (face.edgeBC) {
            this.triangleDrawer.drawAdditiveLine(pixels, width, (int) second.posX, (int) second.posY, (int) third.posX, (int) third.posY, face.edgeColor, 0, 0, width - 1, height - 1);
         }

         if (face.edgeCA) {
            this.triangleDrawer.drawAdditiveLine(pixels, width, (int) first.posX, (int) first.posY, (int) third.posX, (int) third.posY, face.edgeColor, 0, 0, width - 1, height - 1);
         }
      }

   }

   /**
    * Chooses the fill routine from quality, shadingRange and shadingMode. Modes 4, 1 and 8 fill
    * with the flat value shadedColor; the other modes use texture or shading routines.
    */
   private final void drawFace(int[] pixels, int width, Face face, Vertex first, Vertex second, Vertex third) {
      // A quality other than 2000 or 1000 draws nothing.
      if (face.quality == 2000) {
         // In shadingRange 3000 and 2000 only modes 1, 4 and 8 draw; any other mode falls through
         // with no output.
         if (face.shadingRange == 3000 && (face.shadingMode == 4 || face.shadingMode == 1 || face.shadingMode == 8)) {
            // opacity 128 takes the half-blend routine; any other value goes through the general
            // blend.
            if (face.opacity != 128) {
               this.triangleDrawer.blendTintTriangle(pixels, width, first, second, third, face.shadedColor, face.opacity);
            } else {
               this.triangleDrawer.halfBlendTriangle(pixels, width, first, second, third, face.shadedColor, face.opacity);
            }
         }

         if (face.shadingRange == 2000 && (face.shadingMode == 4 || face.shadingMode == 1 || face.shadingMode == 8)) {
            // Unlike range 3000, this range passes no opacity.
            this.triangleDrawer.addTintTriangle(pixels, width, first, second, third, face.shadedColor);
         }

         // Here the mode alone picks the routine; mode 5 is the only one that passes no texture,
         // mask or colour.
         if (face.shadingRange == 1000) {
            // Modes 11 and 12 reach the same call, as do 9/10 and 6/7. Modes 12, 10 and 7 differ
            // only in that render first overwrites texU and texV with coordinates from the normal.
            if (face.shadingMode == 11) {
               this.triangleDrawer.maskedTextureTriangle(pixels, width, first, second, third, face.mask, face.texture);
            }

            if (face.shadingMode == 12) {
               this.triangleDrawer.maskedTextureTriangle(pixels, width, first, second, third, face.mask, face.texture);
            }

            if (face.shadingMode == 5) {
               this.triangleDrawer.gouraudTriangle(pixels, width, first, second, third);
            }

            if (face.shadingMode == 9) {
               this.triangleDrawer.gouraudTextureTriangle(pixels, width, first, second, third, face.texture);
            }

            if (face.shadingMode == 10) {
               this.triangleDrawer.gouraudTextureTriangle(pixels, width, first, second, third, face.texture);
            }

            if (face.shadingMode == 6) {
               this.triangleDrawer.textureModulateTriangle(pixels, width, first, second, third, face.texture, face.lightR, face.lightG, face.lightB);
            }

            if (face.shadingMode == 7) {
               this.triangleDrawer.textureModulateTriangle(pixels, width, first, second, third, face.texture, face.lightR, face.lightG, face.lightB);
            }

            // Mode 3 shares this call with mode 2; because render overwrites texU and texV from
            // the normal for mode 3, the pair differs in the same way as 12 and 11.
            if (face.shadingMode == 3 || face.shadingMode == 2) {
               this.triangleDrawer.textureTriangle(pixels, width, first, second, third, face.texture);
            }

            if (face.shadingMode == 4 || face.shadingMode == 1 || face.shadingMode == 8) {
               this.triangleDrawer.fillFlatTriangle(pixels, width, first, second, third, face.shadedColor);
            }
         }
      }

      // This path reads this.zBuffer, which only the six-argument render sets. After the
      // five-argument render it keeps whatever an earlier call stored, or null.
      if (face.quality == 1000 && face.shadingRange == 1000) {
         // Only these modes have routines that take the depth buffer; any other mode draws nothing
         // at quality 1000.
         if (face.shadingMode == 4 || face.shadingMode == 1 || face.shadingMode == 8) {
            this.texturedDrawer.rasterizeFlatTriangle(pixels, this.zBuffer, width, first, second, third, face.shadedColor);
         }

         if (face.shadingMode == 3 || face.shadingMode == 2) {
            this.texturedDrawer.rasterizeTexturedTriangle(pixels, this.zBuffer, width, first, second, third, face.texture);
         }
      }

   }

   /**
    * Copies position, texture coordinates and the five clip distances, but not fixedX, fixedY, the
    * light values or normal. The clip loop needs the distances to travel with the vertex.
    */
   private final void copyVertex(Vertex target, Vertex source) {
      target.posX = source.posX;
      target.posY = source.posY;
      target.posZ = source.posZ;
      target.texU = source.texU;
      target.texV = source.texV;

      for (int i = 0; i < 5; ++i) {
         target.clipDistances[i] = source.clipDistances[i];
      }

   }

   /**
    * Clip distances use the camera's current planes, so buildFrustum must have run, through
    * updateView or directly, since fieldOfView last changed. Projection centres on width / 2,
    * height / 2.
    */
   public final void clipAndDraw(int[] pixels, Camera camera, Face face, double width, double height) {
      int buffer = 0;
      double aspect = width / height;
      // Both focal lengths reduce to 256 / tan(half-angle): with fov 48, tan 24° ≈ 0.445, so each
      // is about 575. A point on a side plane, x = z·tan(half), then lands 256 pixels from centre,
      // and one on a top or bottom plane, y = z·tan(half)/2, lands 128 pixels from centre.
      this.focalX = 256.0D / Math.tan(Math.PI * camera.fieldOfView / 360.0D);
      this.focalY = 128.0D / Math.tan(Math.PI * camera.fieldOfView / 360.0D) * 2.0D;
      this.copyVertex(this.clipBuffer[0][0], face.mesh.viewVertices[face.vertexA]);
      this.copyVertex(this.clipBuffer[0][1], face.mesh.viewVertices[face.vertexB]);
      this.copyVertex(this.clipBuffer[0][2], face.mesh.viewVertices[face.vertexC]);
      // Distances are computed on the copies; this method never writes the mesh's own vertices.
      this.clipBuffer[0][0].computeClipDistances(camera);
      this.clipBuffer[0][1].computeClipDistances(camera);
      this.clipBuffer[0][2].computeClipDistances(camera);
      int vertexCount = 3;
      int planeCount = 5;

      // Clip the polygon against each frustum plane, alternating between the two buffers
      for (int plane = 0; plane < planeCount; ++plane) {
         // Each pass rebuilds vertexCount from zero as it writes the other row.
         int inputCount = vertexCount;
         vertexCount = 0;

         for (int current = 0; current < inputCount; ++current) {
            int next = current + 1;
            if (next == inputCount) {
               next = 0;
            }

            // A vertex exactly on the plane, at distance 0, counts as inside and is kept.
            if (this.clipBuffer[buffer][current].clipDistances[plane] >= 0.0D) {
               this.copyVertex(this.clipBuffer[buffer ^ 1][vertexCount], this.clipBuffer[buffer][current]);
               ++vertexCount;
            }

            // On an edge from outside to inside, the crossing point is added where the current
            // vertex would have been.
            if (this.clipBuffer[buffer][next].clipDistances[plane] >= 0.0D && this.clipBuffer[buffer][current].clipDistances[plane] < 0.0D) {
               // This is the fraction of the way from the outside vertex to the inside one where
               // the distance reaches zero: distances -1 and 3 give |-1 / (3 - (-1))| = 0.25, so
               // the new point lies a quarter of the way along the edge.
               double ratio = Math.abs(this.clipBuffer[buffer][current].clipDistances[plane] / (this.clipBuffer[buffer][next].clipDistances[plane] - this.clipBuffer[buffer][current].clipDistances[plane]));
               this.copyVertex(this.clipBuffer[buffer ^ 1][vertexCount], this.clipBuffer[buffer][current]);
               this.scratchVector.coordX = this.clipBuffer[buffer][next].posX - this.clipBuffer[buffer][current].posX;
               this.scratchVector.coordY = this.clipBuffer[buffer][next].posY - this.clipBuffer[buffer][current].posY;
               this.scratchVector.coordZ = this.clipBuffer[buffer][next].posZ - this.clipBuffer[buffer][current].posZ;
               this.clipBuffer[buffer ^ 1][vertexCount].posX += this.scratchVector.coordX * ratio;
               this.clipBuffer[buffer ^ 1][vertexCount].posY += this.scratchVector.coordY * ratio;
               this.clipBuffer[buffer ^ 1][vertexCount].posZ += this.scratchVector.coordZ * ratio;
               this.scratchVector.coordX = this.clipBuffer[buffer][next].texU - this.clipBuffer[buffer][current].texU;
               this.scratchVector.coordY = this.clipBuffer[buffer][next].texV - this.clipBuffer[buffer][current].texV;
               Vertex clipped = this.clipBuffer[buffer ^ 1][vertexCount];
               // Texture coordinates interpolate with the same ratio and are truncated toward zero
               // by the int cast.
               clipped.texU = (int) (clipped.texU + this.scratchVector.coordX * ratio);
               clipped.texV = (int) (clipped.texV + this.scratchVector.coordY * ratio);
               // copyVertex gave this point the outside vertex's distances, so they are recomputed
               // for its new position before the later planes test it.
               this.clipBuffer[buffer ^ 1][vertexCount].computeClipDistances(camera);
               ++vertexCount;
            }

            // On an edge from inside to outside, the current vertex was kept above and the
            // crossing point follows it, so the polygon keeps its winding.
            if (this.clipBuffer[buffer][next].clipDistances[plane] < 0.0D && this.clipBuffer[buffer][current].clipDistances[plane] >= 0.0D) {
               // Here the ratio runs from next, the outside end, back toward current; distances 2
               // and -2 give |-2 / (2 - (-2))| = 0.5, the midpoint.
               double ratio = Math.abs(this.clipBuffer[buffer][next].clipDistances[plane] / (this.clipBuffer[buffer][current].clipDistances[plane] - this.clipBuffer[buffer][next].clipDistances[plane]));
               this.copyVertex(this.clipBuffer[buffer ^ 1][vertexCount], this.clipBuffer[buffer][next]);
               this.scratchVector.coordX = this.clipBuffer[buffer][current].posX - this.clipBuffer[buffer][next].posX;
               this.scratchVector.coordY = this.clipBuffer[buffer][current].posY - this.clipBuffer[buffer][next].posY;
               this.scratchVector.coordZ = this.clipBuffer[buffer][current].posZ - this.clipBuffer[buffer][next].posZ;
               this.clipBuffer[buffer ^ 1][vertexCount].posX += this.scratchVector.coordX * ratio;
               this.clipBuffer[buffer ^ 1][vertexCount].posY += this.scratchVector.coordY * ratio;
               this.clipBuffer[buffer ^ 1][vertexCount].posZ += this.scratchVector.coordZ * ratio;
               this.scratchVector.coordX = this.clipBuffer[buffer][current].texU - this.clipBuffer[buffer][next].texU;
               this.scratchVector.coordY = this.clipBuffer[buffer][current].texV - this.clipBuffer[buffer][next].texV;
               Vertex clipped = this.clipBuffer[buffer ^ 1][vertexCount];
               clipped.texU = (int) (clipped.texU + this.scratchVector.coordX * ratio);
               clipped.texV = (int) (clipped.texV + this.scratchVector.coordY * ratio);
               this.clipBuffer[buffer ^ 1][vertexCount].computeClipDistances(camera);
               ++vertexCount;
            }
         }

         // The written row becomes the next plane's input; five flips from 0 leave buffer at 1,
         // the row that the projection and the fan read.
         buffer ^= 1;
      }

      // Projection overwrites the clipped positions in place with 16.16 screen values and scaled
      // z.
      for (int index = 0; index <= vertexCount; ++index) {
         this.clipBuffer[buffer][index].projectToScreen(this.focalX, this.focalY, width / 2.0D, height / 2.0D);
      }

      // Draw the clipped polygon as a triangle fan
      for (int index = 3; index <= vertexCount; ++index) {
         // With 5 clipped vertices this draws (0,1,2), (0,2,3) and (0,3,4); with fewer than 3,
         // including 0 when every vertex lies outside, it draws nothing.
         this.drawFace(pixels, (int) width, face, this.clipBuffer[buffer][0], this.clipBuffer[buffer][index - 2], this.clipBuffer[buffer][index - 1]);
      }

      // Edges and outlines follow the whole unclipped triangle, so the corners are reloaded from
      // the mesh instead of taken from the clipped polygon.
      this.cornerA.posX = face.mesh.viewVertices[face.vertexA].posX;
      this.cornerA.posY = face.mesh.viewVertices[face.vertexA].posY;
      this.cornerA.posZ = face.mesh.viewVertices[face.vertexA].posZ;
      this.cornerB.posX = face.mesh.viewVertices[face.vertexB].posX;
      this.cornerB.posY = face.mesh.viewVertices[face.vertexB].posY;
      this.cornerB.posZ = face.mesh.viewVertices[face.vertexB].posZ;
      this.cornerC.posX = face.mesh.viewVertices[face.vertexC].posX;
      this.cornerC.posY = face.mesh.viewVertices[face.vertexC].posY;
      this.cornerC.posZ = face.mesh.viewVertices[face.vertexC].posZ;
      this.cornerA.projectToScreen(this.focalX, this.focalY, width / 2.0D, height / 2.0D);
      this.cornerB.projectToScreen(this.focalX, this.focalY, width / 2.0D, height / 2.0D);
      this.cornerC.projectToScreen(this.focalX, this.focalY, width / 2.0D, height / 2.0D);
      // Projected posZ is the view z times 65536, so this checks that all three corners are in
      // front of z = 0; otherwise no edges are drawn, though drawOutlines still runs.
      if (this.cornerA.posZ > 0.0D && this.cornerB.posZ > 0.0D && this.cornerC.posZ > 0.0D) {
         this.drawEdges(pixels, (int) width, (int) height, face, this.cornerA, this.cornerB, this.cornerC);
      }

      // Must come last, because it tests the screen positions just computed into cornerA..C.
      this.drawOutlines(pixels, (int) width, (int) height, face);
   }

   /**
    * Writes fixedX and fixedY into the shared view vertices, so the values persist after the
    * call.
    */
   public final void render(int[] pixels, int width, int height, Face face, Camera camera) {
      Vertex first = face.mesh.viewVertices[face.vertexA];
      Vertex second = face.mesh.viewVertices[face.vertexB];
      Vertex third = face.mesh.viewVertices[face.vertexC];
      // Maps normal -1..1 to 0..65536: 0.5 gives 16384 + 32768 = 49152. The cast truncates toward
      // zero before the offset is added.
      first.fixedY = (int) (first.normal.coordY * 128.0D * 256.0D) + 32768;
      first.fixedX = (int) (first.normal.coordX * 128.0D * 256.0D) + 32768;
      second.fixedY = (int) (second.normal.coordY * 128.0D * 256.0D) + 32768;
      second.fixedX = (int) (second.normal.coordX * 128.0D * 256.0D) + 32768;
      third.fixedY = (int) (third.normal.coordY * 128.0D * 256.0D) + 32768;
      third.fixedX = (int) (third.normal.coordX * 128.0D * 256.0D) + 32768;
      // These modes map the normal to the texture, texU from its Y and texV from its X. Other
      // modes keep the stored texture coordinates.
      if (face.shadingMode == 3 || face.shadingMode == 12 || face.shadingMode == 7 || face.shadingMode == 10) {
         // These writes land on the mesh's vertices, so the stored texture coordinates are
         // replaced beyond this draw.
         first.texU = first.fixedY;
         second.texU = second.fixedY;
         third.texU = third.fixedY;
         first.texV = first.fixedX;
         second.texV = second.fixedX;
         third.texV = third.fixedX;
      }

      this.clipAndDraw(pixels, camera, face, width, height);
   }

   /**
    * Stores the depth buffer used by the quality-1000 paths, then renders as usual.
    */
   public final void render(int[] pixels, int[] zBuffer, int width, int height, Face face, Camera camera) {
      this.zBuffer = zBuffer;
      this.render(pixels, width, height, face, camera);
   }
}
