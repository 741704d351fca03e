#!/usr/bin/env bash
# aapt-build.sh BASEDIR BUILDDIR APP_PACKAGE, run by Maven in generate-sources after the AARs are
# copied to BUILDDIR/aar-files: unzips them (their classes into BUILDDIR/classes), links app and AAR
# resources with aapt against framework-res.apk (API 29), writes R classes and Robolectric's config.
set -euo pipefail
base=$1; out=$2; pkg=$3
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "aapt-build.sh: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1
fi
gen=$out/generated-sources/r
cfg=$out/generated-test-resources/aapt/com/android/tools
rm -rf "$gen" "$out/aapt-symbols"; mkdir -p "$gen" "$cfg" "$out/classes" "$out/aapt-symbols"
resdirs=(); libs=()
for a in "$out"/aar-files/*.aar; do
  d=$out/aars/$(basename "$a" .aar)
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    if [ -d "$d/res" ]; then
      # API 30+ folders can't link against API 29; aapt (v1) rejects some aapt2-only syntax
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
        -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e '
        s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
        s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
        s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g;
        s#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g' {} +
    fi
  fi
  stamp=$out/classes/META-INF/aar-classes/$(basename "$d")
  if [ ! -f "$stamp" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null; fi
    done
    mkdir -p "$(dirname "$stamp")"; touch "$stamp"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=("$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    libs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)" "$d/R.txt")
  fi
done
# aapt (v1) rejects a forward @id/x declared later in another file: declare every @+id up front
mkdir -p "$out/aapt-ids/res/values"
{ echo '<resources>'
  find "$base/src/main/res" "${resdirs[@]}" -name '*.xml' ! -path '*/values*' -exec cat {} + \
    | grep -oE '@\+id/[A-Za-z0-9_]+' | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$out/aapt-ids/res/values/ids.xml"
resdirs+=("$out/aapt-ids/res")
res=(); for r in "${resdirs[@]}"; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$gen" --output-text-symbols "$out/aapt-symbols" \
  -F "$out/resources.ap_"
# one R class per AAR package: its own symbols (R.txt) with the ids of the merged table
perl -MFile::Path=make_path -e '
  my ($all, $gen, $app, @libs) = @ARGV; my (%v, %done);
  open(my $A, "<", $all) or die; while (<$A>) { chomp; my ($jt, $t, $n, $val) = split / /, $_, 4; $v{"$t $n"} = [$jt, $val]; }
  while (@libs) {
    my ($p, $txt) = splice(@libs, 0, 2);
    next if $p eq $app;
    open(my $L, "<", $txt) or die;
    while (<$L>) {
      my ($jt, $t, $n) = split / /; my $e = $v{"$t $n"};
      $e = [$jt, $jt eq "int[]" ? "{ }" : "0"] unless $e;
      $done{$p}{$t}{$n} = $e;
    }
  }
  for my $p (sort keys %done) {
    (my $dir = "$gen/$p") =~ s#\.#/#g; make_path($dir);
    open(my $O, ">", "$dir/R.java") or die;
    print $O "package $p;\n\npublic final class R {\n";
    for my $t (sort keys %{$done{$p}}) {
      print $O "  public static final class $t {\n";
      for my $n (sort keys %{$done{$p}{$t}}) { my ($jt, $val) = @{$done{$p}{$t}{$n}}; print $O "    public static final $jt $n = $val;\n" }
      print $O "  }\n";
    }
    print $O "}\n";
  }
' "$out/aapt-symbols/R.txt" "$gen" "$pkg" "${libs[@]}"
cat > "$cfg/test_config.properties" <<PROPS
android_custom_package=$pkg
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
PROPS
