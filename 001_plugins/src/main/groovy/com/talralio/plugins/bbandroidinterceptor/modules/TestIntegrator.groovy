/*
 * Makes sure the SET_ANIMATION_SCALE uses-permission appears in a processed app variant's Android
 * manifests only when Shared.TALRALIO_IS_TEST holds. modifyManifests parses each manifest file
 * with DOMBuilder and skips files whose root has no android namespace. It then removes every
 * matching permission element, adds a single one back in test builds, and rewrites the file in
 * UTF-8 only when something changed.
 */
package com.talralio.plugins.bbandroidinterceptor.modules

import com.talralio.plugins.bbandroidinterceptor.Shared

import groovy.xml.DOMBuilder
import groovy.xml.XmlUtil
import groovy.xml.dom.DOMCategory

class TestIntegrator {

  private static def printXml = { node, pw ->
    println "With preserveWhitespace=$pw:"
    def s = new StringWriter()
    def printer = new XmlNodePrinter(new PrintWriter(s))
    printer.preserveWhitespace = pw
    printer.print(node)
    println(s)
  }

  public static void modifyManifests(def theProcessedAppVariant) {
    use(DOMCategory) {
      // Appends the element only when no uses-permission with that android:name exists, and
      // returns whether it appended.
      def addUserPermission = { manifestXmlRoot, permission ->
        def foundNodes = manifestXmlRoot.'uses-permission'.findAll {
          it."@android:name" == permission
        }
        if (foundNodes.size() == 0) {
          manifestXmlRoot.appendNode('uses-permission', ['android:name': permission])
          return true
        }
        false
      }

      // Removes every duplicate match, not just the first, and returns true if any were removed.
      def removeUserPermission = { manifestXmlRoot, permission ->
        def foundNodes = manifestXmlRoot.'uses-permission'.findAll {
          it."@android:name" == permission
        }
        if (foundNodes.size() > 0) {
          foundNodes.each { foundNode ->
            foundNode.parentNode.removeChild(foundNode)
          }
          return true
        }
        false
      }

      theProcessedAppVariant.manifests.each { theManifest ->
        Shared.Log.debug "Injecting talralio SDK manifest permissions for manifest: ${theManifest.absolute_path}"
        def manifestFile = new File(theManifest.absolute_path)

        def manifestDocument = DOMBuilder.parse(new StringReader(manifestFile.getText('UTF-8')))
        def manifestXmlRoot = manifestDocument.documentElement

        // Don't do anything if the android namespace isn't defined. This is not a valid manifest.
        if(!manifestXmlRoot.lookupNamespaceURI('android')) {
          return
        }

        def modified = removeUserPermission(manifestXmlRoot, "android.permission.SET_ANIMATION_SCALE")

        if (Shared.TALRALIO_IS_TEST) {
          // Removal has already run, so in test builds the add never finds a match and returns
          // true. Every valid manifest is therefore rewritten with exactly one entry.
          modified = modified | addUserPermission(manifestXmlRoot, "android.permission.SET_ANIMATION_SCALE")
        }

        // In non-test builds, a manifest that never had the permission is left untouched on disk.
        if (modified) {
          def manifestSerialized = XmlUtil.serialize(manifestXmlRoot)
          manifestFile.withWriter('UTF-8') { w ->
            w.write(manifestSerialized)
          }
        }
      }
    }

  } /* END - def modifyManifests */

}
